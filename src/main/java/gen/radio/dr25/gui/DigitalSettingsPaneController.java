/*
 * Binds the zone id fields and beacon combo boxes of a digital settings pane to a
 * "dmr_multisite_sets" Document in a DocumentsStorage. initialize installs formatters, choice
 * lists, help keys and listeners, and setConfiguration then picks or creates the document and
 * loads the controls from it. Zone ids and the beacon_tmt editor text are written to cs on every
 * text change. beacon_dur reaches cs only through onChangeAction, which is annotated for FXML
 * event binding.
 */
package gen.radio.dr25.gui;

import gen.configurations.ConfigurationUtils;
import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.gui.utils.ValueLimitTextFormatter;
import gen.radio.HelpDisplay;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import belrivio.PRINT;

public class DigitalSettingsPaneController extends Observable implements Initializable {
    @FXML
    private TextField ts1_zone_id;
    @FXML
    private TextField ts2_zone_id;

    @FXML
    private ComboBox<String> beacon_tmt;
    @FXML
    private ComboBox<String> beacon_dur;
    
    /**
     * Set by setConfiguration and read by every listener and by onChangeAction, so it must be
     * non-null before any control changes.
     */
    private Document cs = null;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        ts1_zone_id.setTextFormatter(new ValueLimitTextFormatter(0x80));
        HelpDisplay.addHelp(ts1_zone_id, "help.ts1_zone_id");
        ts2_zone_id.setTextFormatter(new ValueLimitTextFormatter(0x80));
        HelpDisplay.addHelp(ts2_zone_id, "help.ts2_zone_id");
        // Preset timeouts run from 0 to 600 in steps of 30, while typed values are limited
        // separately by the 1200 formatter on the editor.
        beacon_tmt.setItems(FXCollections.observableArrayList(
                "0", "30", "60", "90", "120","150", "180", "210", "240", "270", "300",
                "330", "360", "390", "420", "450", "480", "510", "540", "570", "600"));
        HelpDisplay.addHelp(beacon_tmt, "help.beacon_tmt");
        
        beacon_dur.setItems(FXCollections.observableArrayList(
                "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"));
        HelpDisplay.addHelp(beacon_dur, "help.beacon_dur");
        
        ts1_zone_id.textProperty().addListener((observable, oldValue, newValue) -> 
        {
            this.cs.setValue("ts1_zone_id", newValue);
        });
        ts2_zone_id.textProperty().addListener((observable, oldValue, newValue) -> 
        {
            this.cs.setValue("ts2_zone_id", newValue);
        });
        
        // Typing in the editor does not go through onChangeAction, so this listener also stores
        // beacon_tmt under the same key.
        beacon_tmt.getEditor().setTextFormatter(new ValueLimitTextFormatter(1200));
        beacon_tmt.getEditor().textProperty().addListener((observable, oldValue, newValue) -> 
        {
            this.cs.setValue("beacon_tmt", newValue);
            PRINT.LN(newValue);
        });
    }

    public void setConfiguration(DocumentsStorage context)
    {
        if (null == context)
        {
            this.cs = null;
            return;
        }
        
        Set<Document> sections = context.getDocuments("dmr_multisite_sets");
        if (sections.isEmpty())
        {
            PRINT.LN("New DMR sections");
            // A missing section is created and saved once, so later calls reuse it.
            this.cs = ConfigurationUtils.newDMRMultisiteSettingsConfigurationSection(context);
            context.saveDocument(cs);
        }
        else
        {
            // When several sections exist, the Set's iteration order decides which one is used.
            this.cs = (Document) sections.toArray()[0];
        }
        
        // Missing keys fall back to beacon_tmt "0", beacon_dur "5" and zone ids "0". cs is
        // assigned before this because setting the controls fires listeners that write into cs.
        beacon_tmt.getSelectionModel().select(cs.getValueString("beacon_tmt", "0"));
        beacon_dur.getSelectionModel().select(cs.getValueString("beacon_dur", "5"));
                
        ts1_zone_id.setText(cs.getValueString("ts1_zone_id", "0"));
        ts2_zone_id.setText(cs.getValueString("ts2_zone_id", "0"));
    }

    @FXML
    public void onChangeAction(ActionEvent event) {
        Object src = event.getSource();
        // Changes made before setConfiguration, or after it received null, are ignored here and so
        // never stored.
        if(cs == null)
            return;
        if (src == beacon_tmt) {
            this.cs.setValue("beacon_tmt", beacon_tmt.getSelectionModel().getSelectedItem());
            PRINT.LN(beacon_tmt.getSelectionModel().getSelectedItem());
        } 
        else if (src == beacon_dur) {
            this.cs.setValue("beacon_dur", beacon_dur.getSelectionModel().getSelectedItem());
        }
    }
}
