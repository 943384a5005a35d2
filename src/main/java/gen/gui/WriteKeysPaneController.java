/*
 * Writes keys to the radio from a pane whose single button toggles between starting and stopping.
 * A press fetches a link and a protocol for the current radio descriptor. If the protocol reports
 * that it is stopped, the keys from the configured document storage are written with this
 * controller as progress listener; otherwise the protocol is told to stop. Progress updates move
 * the bar, and the COMPLETED value queues a success or error dialog on the JavaFX thread and
 * resets the button. A press does nothing until setConfiguration has been called.
 */
package gen.gui;

import gen.configurations.DocumentsStorage;
import gen.radio.Radio;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ProgressBar;
import javafx.stage.StageStyle;

import belrivio.ERRORS;
import belrivio.PhyLinkProvider;
import belrivio.PhyLinkProviderFactory;

import protocols.Protocol;
import protocols.ProtocolsFactory;

public class WriteKeysPaneController implements Initializable, Protocol.ProgressListener
{
    @FXML
    private ProgressBar pBar;
    
    @FXML
    private Button button;


    /**
     * Supplied by setConfiguration; while it is null, presses are ignored.
     */
    private DocumentsStorage storage = null;
    private ResourceBundle rb;

    private ObservableList<String> styleSheets = null;
    private String alert_msg = null;

    private Protocol m_proto = null;

    @Override  
    public void initialize(URL url, ResourceBundle rb)
    {
        this.rb = rb;
    }

    public void setConfiguration(DocumentsStorage storage) {
        this.storage = storage;
    }
    
    @FXML
    public void onWritePressed(ActionEvent event) {
        // Without storage there is nothing to write, so the press is dropped before any link or
        // protocol is requested.
        if(null == storage) {
            return;
        }
        
        final PhyLinkProvider link =
        PhyLinkProviderFactory.getProvider( Radio.getDescriptor() );

        m_proto = ProtocolsFactory.getProtocol( Radio.getDescriptor() );

        // The protocol's own running state decides the toggle, so the button label follows it
        // rather than a flag kept here.
        if(m_proto.isStopped()) {
            button.setText(rb.getString("stop"));
            m_proto.start_write_keys(link, storage, this);
        }
        else {
            button.setText(rb.getString("start"));
            m_proto.stop();
        }

    }

    public void stop() {
        if(null == m_proto) {
            return;
        }
        m_proto.stop();
    }

    public void setStyleSheets(ObservableList<String> styleSheets) {
        this.styleSheets = styleSheets;
    }

    private void showErrorAlert() {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(rb.getString("progress.error"));
        alert.setHeaderText(rb.getString("progress.error_msg"));
        // The content comes from the last text passed to set_msg, mapped through ERRORS.getMsg.
        alert.setContentText(ERRORS.getMsg(alert_msg) );
        alert.initStyle(StageStyle.DECORATED);
        if (styleSheets != null) {
            DialogPane dialogPane = alert.getDialogPane();
            dialogPane.getStylesheets().addAll(styleSheets);
        }
        alert.show();
    }

    private void showSuccessAlert() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setTitle(rb.getString("progress.succ"));
		alert.setHeaderText(rb.getString("progress.succ_msg"));
        alert.setContentText(null);
        alert.initStyle(StageStyle.DECORATED);
        if (styleSheets != null) {
            DialogPane dialogPane = alert.getDialogPane();
            dialogPane.getStylesheets().addAll(styleSheets);
        }
        alert.show();
    }

    @Override
    public void new_progress(final double p) {
        pBar.setProgress( p );
        if (p == COMPLETED) {
            Platform.runLater(() -> {
                // Zero means success; any other last result shows the error dialog.
                if (m_proto.getLastResult() == 0) {
                    showSuccessAlert();
                } else {
                    showErrorAlert();
                }
                // Resets the label so that the next press starts a new write.
                button.setText(rb.getString("start"));
            });
        }
    }

    @Override
    public void set_msg(String m) {
        alert_msg = m;
    }
}
