/*
 * Drives a push update of a radio from a JavaFX pane. The button asks for confirmation, then tells
 * the radio through its DR protocol to fetch an update. It then serves the image from a local HTTP
 * server on port 8081, with a one-second timer that fills the progress bar and gives up after 60
 * idle seconds. Each progress change from the handler resets that idle count, and reaching 1.0
 * stops the server and shows success. A separate one-second timer pings the saved radio address
 * and colors the availability indicator.
 */
package gen.radio.dr25.updater.gui;

import gen.gui.messagebox.MessageBox;
import gen.prefs.App;
import gen.radio.Radio;
import gen.radio.dr25.updater.HttpServer;
import gen.radio.dr25.updater.UpdateHttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import belrivio.ERRORS;
import belrivio.PRINT;
import belrivio.PhyLinkProvider;
import belrivio.PhyLinkProviderFactory;

import protocols.DRProtocol;
import protocols.Protocol;
import protocols.ProtocolsFactory;

public class UpdaterPaneController implements Initializable {
    @FXML
    private Button jfx_upload_btn;

    @FXML
    private ProgressBar jfx_upload_progress;

    @FXML
    private Label jfx_version;

    @FXML
    private Circle jfx_avail_led;

    @FXML
    private Label jfx_avail_text;

    /**
     * Idle seconds allowed before a running upload is abandoned; also the scale of the countdown
     * bar.
     */
    private final int UPDATE_TMT_SEC = 60;
    private ResourceBundle m_rb;
    private HttpServer m_server = null;
    private Timer m_timer = null;
    private Timer m_check_timer = null;
    /**
     * Seconds since the upload started or last reported progress.
     */
    private int m_tmt = 0;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        m_rb = rb;
        URL bnUrl = UpdaterPaneController.class.getResource("/cps/updates/build-number.txt");
        assert(bnUrl != null);
        try(InputStream bnIs = bnUrl.openStream()) {
            // Up to 10 bytes are read. An empty resource makes read return -1, so the String
            // constructor throws and the label shows n/a, as it also does when the resource is
            // missing.
            byte[] buf = new byte[10];
            int read = bnIs.read(buf, 0, buf.length);
            jfx_version.setText(new String(buf, 0, read));
        } catch (Exception ex) {
            jfx_version.setText("n/a");
        }
        
        // A daemon timer, so it won't keep the JVM alive. Runs are scheduled each second, while
        // each ping may block for up to 5 s.
        m_check_timer = new Timer(true);
        m_check_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    PRINT.LN("PING: " + App.get("con_address", "10.100.100.100"));
                    if (InetAddress.getByName(App.get("con_address", "10.100.100.100")).isReachable(5000)) {
                        // Labels change on the JavaFX thread because this code runs on the timer
                        // thread.
                        Platform.runLater(() -> {
                            jfx_avail_led.setFill(Color.GREEN);
                            jfx_avail_text.setText(m_rb.getString("key.avail"));
                        });
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when the host doesn't answer in time or the lookup fails.
                Platform.runLater(() -> {
                    jfx_avail_led.setFill(Color.RED);
                    jfx_avail_text.setText(m_rb.getString("key.not_avail"));
                });
            }
        }, 0, 1000);
    }
    
    public void setStage(Stage stage)
    {
        // Replaces any earlier close handler on this stage. Closing stops a running upload and the
        // ping timer.
        stage.setOnCloseRequest(e -> {
           stopUploading();
           
           if (m_check_timer != null) {
               m_check_timer.cancel();
               m_check_timer = null;
           }
        });
    }

    private void showSuccessAlert() {
        Platform.runLater(() -> {
            var alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(m_rb.getString("progress.succ"));
            alert.setHeaderText(m_rb.getString("progress.succ_msg"));
            alert.setContentText(null);
            alert.initStyle(StageStyle.DECORATED);
            alert.show();
        });
    }

    /**
     * Called from the JavaFX, timer and server threads, hence synchronized. The fields are nulled,
     * so a second call only resets the UI and onUploadBtnPressed sees the idle state.
     */
    private synchronized void stopUploading() {
        if (m_server != null) {
            m_server.stop();
            m_server = null;
        }
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }

        Platform.runLater(() -> {
            jfx_upload_progress.setProgress(1.0);
            jfx_upload_btn.setText(m_rb.getString("key.update_btn"));
        });
    }

    private void m_sec_timer() {
        // Counts one tick per second. The 61st tick without progress ends the upload with a
        // timeout error.
        if (++m_tmt > UPDATE_TMT_SEC) {
            stopUploading();
            Platform.runLater(() -> {
                var alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(m_rb.getString("progress.error"));
                alert.setHeaderText(m_rb.getString("progress.error_msg"));
                alert.setContentText(ERRORS.getMsg("err_code.1005"));
                alert.initStyle(StageStyle.DECORATED);
                alert.show();
            });
        }
        Platform.runLater(() -> {
            // The bar shows elapsed idle time; for example, after 15 ticks it is 1/60*15 = 0.25.
            double p = 1.0;
            p /= UPDATE_TMT_SEC;
            p *= m_tmt;
            jfx_upload_progress.setProgress(p);
        });
    }

    private void startUploading() throws IOException {
        jfx_upload_progress.setProgress(0.0);

        String question = m_rb.getString("key.update_confirm") + " " + App.get("con_address", "10.100.100.100") + "?";
        if (MessageBox.show(null, question, m_rb.getString("key.update_confirm_title"),
                MessageBox.YES | MessageBox.NO) != MessageBox.YES)
            return;

        boolean update_requested = false;
        try {

            PhyLinkProvider link = PhyLinkProviderFactory.getProvider(Radio.getDescriptor());
            Protocol proto = ProtocolsFactory.getProtocol(Radio.getDescriptor());
            // Any other protocol ends here silently, with no error alert.
            if (!(proto instanceof DRProtocol))
                return;

            var drProto = (DRProtocol) proto;

            // An exception counts as a refused request and leads to the error alert below.
            update_requested = drProto.update(link);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!update_requested) {
            Platform.runLater(() -> {
                var alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(m_rb.getString("progress.error"));
                alert.setHeaderText(m_rb.getString("progress.error_msg"));
                alert.setContentText(ERRORS.getMsg("err_code.101"));
                alert.initStyle(StageStyle.DECORATED);
                alert.show();
            });
            return;
        }

        try {
            m_server = new HttpServer(8081);

            UpdateHttpHandler handler = new UpdateHttpHandler();

            // Runs on the server thread on every progress change. Resetting m_tmt makes the
            // timeout measure time since the last chunk rather than since the start.
            handler.getProgressProperty().addListener((observable) -> {
                if (((DoubleProperty) observable).get() == 1.0)
                {
                    stopUploading();
                    showSuccessAlert();
                }
                m_tmt = 0;
            });

            // Every path goes to the handler, which rejects names other than drc.roip itself.
            m_server.createContext("/", handler);
            m_server.start();

            jfx_upload_btn.setText(m_rb.getString("key.cancel"));

            m_tmt = 0;
            m_timer = new Timer(true);
            // The first tick fires at once, so the bar starts at 1/60.
            m_timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    m_sec_timer();
                }
            }, 0, 1000);
        } catch (IOException ex) {
            ex.printStackTrace();
            Platform.runLater(() -> {
                var alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(m_rb.getString("progress.error"));
                alert.setHeaderText(m_rb.getString("progress.error_msg"));
                alert.setContentText(ERRORS.getMsg("err_code.1005"));
                alert.initStyle(StageStyle.DECORATED);
                alert.show();
            });
        } 
    }
    
    @FXML
    public void onUploadBtnPressed(ActionEvent event) throws IOException {
        // A non-null server means an upload is running, so the button acts as cancel.
        if (m_server != null) {
            stopUploading();
        } else {
            startUploading();
        }
    }
}
