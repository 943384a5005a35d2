/*
 * Fills the radio info fields from a "radio_info" document in the storage. The reboot button asks
 * for confirmation, sends a reboot over the DR protocol and reports the result. new_progress()
 * sets the progress field that the reboot wait polls.
 */
package gen.radio.dr25.gui;

import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.gui.messagebox.MessageBox;
import gen.prefs.App;
import gen.radio.Radio;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import belrivio.PhyLinkProvider;
import belrivio.PhyLinkProviderFactory;

import protocols.DRProtocol;
import protocols.Protocol;
import protocols.ProtocolsFactory;

public class RadioInfoController implements Initializable, Protocol.ProgressListener
{
    private ResourceBundle rb;
    @FXML private TextField model_name;
    @FXML private TextField uhwid;
    @FXML private TextField fw_version;
    @FXML private TextField hardware_id;
    @FXML private TextField last_write_time;
    @FXML private Button    reboot_btn;

    private double progress = 0.0;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.rb = rb;
    }

    public void setConfiguration(DocumentsStorage c)
    {
        // A null storage, or a storage with no "radio_info" document, leaves the fields as they
        // were.
        if(null == c) return;

        Set<Document> sections = c.getDocuments("radio_info");
        if(sections.isEmpty()) {
            return;
        }
        
        // Which document comes first depends on the Set's iteration order.
        Document cs = (Document)sections.toArray()[0];

        model_name.setText(cs.getValue("model_id"));
        uhwid.setText(cs.getValue("uhwid"));
        fw_version.setText(cs.getValue("fw_ver"));
        hardware_id.setText(cs.getValue("hardware_id"));
        last_write_time.setText(cs.getValue("last_wr_time"));
    }

    @FXML
    public void onAction(ActionEvent event)
    {
        if(event.getSource() != reboot_btn) return;

        Stage stage = (Stage)uhwid.getScene().getWindow();
        String title = rb.getString("reboot.alert_title");
        String msg   = rb.getString("reboot.alert_msg") +
                       " (" + App.get("con_address", "10.100.100.100") + ")";
        int res = MessageBox.show(stage, msg, title, MessageBox.YES | MessageBox.NO);
        if(res != MessageBox.YES) return;

        PhyLinkProvider link = PhyLinkProviderFactory.getProvider(Radio.getDescriptor());
        Protocol proto = ProtocolsFactory.getProtocol(Radio.getDescriptor());
        // Protocols other than DRProtocol end here without any message.
        if(!(proto instanceof DRProtocol)) return;

        // Reset first so a COMPLETED value left from an earlier reboot cannot end the wait at
        // once.
        progress = 0.0;
        ((DRProtocol)proto).reboot(link, this);

        // wait up to about 5 seconds for the reboot to report completion
        int waitTmt = 50;
        try {
            while((progress != COMPLETED) && (--waitTmt != 0)) Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Any non-zero last result is reported as an error.
        if(0 != proto.getLastResult()) {
            MessageBox.show(stage, rb.getString("progress.error_msg"), rb.getString("progress.error"),
                    MessageBox.ICON_ERROR);
        } else {
            MessageBox.show(stage, rb.getString("reboot.ok_msg"), rb.getString("reboot.ok"),
                    MessageBox.ICON_INFORMATION);
        }

    }

    @Override
    public void new_progress(double p) {
        progress = p;
    }

    @Override
    public void set_msg(String m) {

    }
}
