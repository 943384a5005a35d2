/*
 * Edits the DMR WDT settings of a configuration, with five radio ID fields, five slot choices and
 * one timeout field, each mirrored into one shared Document held in cs. initialize sets up the
 * formatters, help keys and slot lists, and attaches listeners that copy each text edit straight
 * into cs. setConfiguration picks or creates that document and fills the controls from it. Slot
 * choices are written back through onChangeAction. setConfiguration must run with a non-null
 * context before any edit, because both paths write to cs.
 */
package gen.radio.dr25.gui;

import gen.configurations.ConfigurationUtils;
import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.gui.utils.DmrIdTextFormatter;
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

public class DMRWdtSettingsPaneController extends Observable implements Initializable
{
    @FXML private TextField wdt_id_0;
    @FXML private TextField wdt_id_1;
    @FXML private TextField wdt_id_2;
    @FXML private TextField wdt_id_3;
    @FXML private TextField wdt_id_4;
    
    @FXML
    private ComboBox<String> wdt_id_slot_0;
    @FXML
    private ComboBox<String> wdt_id_slot_1;
    @FXML
    private ComboBox<String> wdt_id_slot_2;
    @FXML
    private ComboBox<String> wdt_id_slot_3;
    @FXML
    private ComboBox<String> wdt_id_slot_4;
    
    @FXML private TextField wdt_timeout;

    /**
     * Document under the "dmr_wdt_sets" name that every listener and onChangeAction writes into;
     * null until setConfiguration runs, and reset to null when it gets a null context.
     */
    private Document cs = null;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        // Each ID field gets a ValueLimitTextFormatter built from DmrIdTextFormatter.DMR_MAX_ID,
        // and all five share the help key "help.dmr_wdt_radio_id".
        wdt_id_0.setTextFormatter(new ValueLimitTextFormatter(DmrIdTextFormatter.DMR_MAX_ID));
        HelpDisplay.addHelp(wdt_id_0, "help.dmr_wdt_radio_id");
        wdt_id_1.setTextFormatter(new ValueLimitTextFormatter(DmrIdTextFormatter.DMR_MAX_ID));
        HelpDisplay.addHelp(wdt_id_1, "help.dmr_wdt_radio_id");
        wdt_id_2.setTextFormatter(new ValueLimitTextFormatter(DmrIdTextFormatter.DMR_MAX_ID));
        HelpDisplay.addHelp(wdt_id_2, "help.dmr_wdt_radio_id");
        wdt_id_3.setTextFormatter(new ValueLimitTextFormatter(DmrIdTextFormatter.DMR_MAX_ID));
        HelpDisplay.addHelp(wdt_id_3, "help.dmr_wdt_radio_id");
        wdt_id_4.setTextFormatter(new ValueLimitTextFormatter(DmrIdTextFormatter.DMR_MAX_ID));
        HelpDisplay.addHelp(wdt_id_4, "help.dmr_wdt_radio_id");

        // The timeout uses the same formatter type with 3600 as its limit, matching the seconds
        // key it is stored under.
        wdt_timeout.setTextFormatter(new ValueLimitTextFormatter(3600));
        HelpDisplay.addHelp(wdt_timeout, "help.dmr_wdt_timeout");
        
        // Each listener stores the field's raw text under its key on every change, so cs always
        // holds the text as last shown, with no further conversion.
        wdt_id_0.textProperty().addListener((observable, oldValue, newValue) ->
        {
            this.cs.setValue("wdt_id_0", newValue);
        });
        wdt_id_1.textProperty().addListener((observable, oldValue, newValue) ->
        {
            this.cs.setValue("wdt_id_1", newValue);
        });
        wdt_id_2.textProperty().addListener((observable, oldValue, newValue) ->
        {
            this.cs.setValue("wdt_id_2", newValue);
        });
        wdt_id_3.textProperty().addListener((observable, oldValue, newValue) ->
        {
            this.cs.setValue("wdt_id_3", newValue);
        });
        wdt_id_4.textProperty().addListener((observable, oldValue, newValue) ->
        {
            this.cs.setValue("wdt_id_4", newValue);
        });
        wdt_timeout.textProperty().addListener((observable, oldValue, newValue) ->
        {
            // The timeout field is stored under "wdt_timeout_sec", not a name matching the field.
            this.cs.setValue("wdt_timeout_sec", newValue);
        });

        // Item order matters: index 0 is slot 1 and index 1 is slot 2, which is what the -1 in
        // setConfiguration and the +1 in onChangeAction rely on.
        wdt_id_slot_0.setItems(FXCollections.observableArrayList(resources.getString("wdt_slot_s1"),
                                                                resources.getString("wdt_slot_s2")));
        wdt_id_slot_1.setItems(FXCollections.observableArrayList(resources.getString("wdt_slot_s1"),
                                                                resources.getString("wdt_slot_s2")));
        wdt_id_slot_2.setItems(FXCollections.observableArrayList(resources.getString("wdt_slot_s1"),
                                                                resources.getString("wdt_slot_s2")));
        wdt_id_slot_3.setItems(FXCollections.observableArrayList(resources.getString("wdt_slot_s1"),
                                                                resources.getString("wdt_slot_s2")));
        wdt_id_slot_4.setItems(FXCollections.observableArrayList(resources.getString("wdt_slot_s1"),
                                                                resources.getString("wdt_slot_s2")));

    }

    public void setConfiguration(DocumentsStorage context)
    {
        // With a null context the controls keep their current text, but cs is cleared.
        if (null == context)
        {
            this.cs = null;
            return;
        }
        
        Set<Document> sections = context.getDocuments("dmr_wdt_sets");
        
        // With no stored section, a new one is built by ConfigurationUtils and saved at once, so
        // later edits change a document the storage already holds.
        if (sections.isEmpty())
        {
            PRINT.LN("New DMR WDT section");
            this.cs = ConfigurationUtils.newDMRWDTSettingsConfigurationSection(context);
            context.saveDocument(cs);
        }
        else
        {
            // Only the first element is used; if several sections exist, which one is taken
            // depends on the set's iteration order.
            this.cs = (Document) sections.toArray()[0];
        }
        
        // Setting the text fires the listeners from initialize, so a missing key can be written
        // back into cs with its default, such as "0" here or "60" for the timeout.
        wdt_id_0.setText(cs.getValueString("wdt_id_0", "0"));
        wdt_id_1.setText(cs.getValueString("wdt_id_1", "0"));
        wdt_id_2.setText(cs.getValueString("wdt_id_2", "0"));
        wdt_id_3.setText(cs.getValueString("wdt_id_3", "0"));
        wdt_id_4.setText(cs.getValueString("wdt_id_4", "0"));

        // Stored slots are 1-based: a stored 2 gives 2-1 = 1, selecting the second item; a missing
        // key gives the default 1, hence index 0.
        wdt_id_slot_0.getSelectionModel().select(cs.getValueInt("wdt_id_slot_0", 1)-1);
        wdt_id_slot_1.getSelectionModel().select(cs.getValueInt("wdt_id_slot_1", 1)-1);
        wdt_id_slot_2.getSelectionModel().select(cs.getValueInt("wdt_id_slot_2", 1)-1);
        wdt_id_slot_3.getSelectionModel().select(cs.getValueInt("wdt_id_slot_3", 1)-1);
        wdt_id_slot_4.getSelectionModel().select(cs.getValueInt("wdt_id_slot_4", 1)-1);

        wdt_timeout.setText(cs.getValueString("wdt_timeout_sec", "60"));
    }

    /**
     * Maps the event source back to one of the five slot combo boxes; any other source writes
     * nothing.
     */
    @FXML
    public void onChangeAction(ActionEvent event) {
        Object src = event.getSource();
        String newValue;
        
        if        (src == wdt_id_slot_0) {
            // The 0-based index turns back into the stored 1-based text, for example index 1
            // becomes "2"; with nothing selected the index is -1, so "0" is stored.
            newValue = ""+(wdt_id_slot_0.getSelectionModel().getSelectedIndex()+1);
            this.cs.setValue("wdt_id_slot_0", newValue);
        } else if (src == wdt_id_slot_1) {
            newValue = ""+(wdt_id_slot_1.getSelectionModel().getSelectedIndex()+1);
            this.cs.setValue("wdt_id_slot_1", newValue);
        } else if (src == wdt_id_slot_2) {
            newValue = ""+(wdt_id_slot_2.getSelectionModel().getSelectedIndex()+1);
            this.cs.setValue("wdt_id_slot_2", newValue);
        } else if (src == wdt_id_slot_3) {
            newValue = ""+(wdt_id_slot_3.getSelectionModel().getSelectedIndex()+1);
            this.cs.setValue("wdt_id_slot_3", newValue);
        } else if (src == wdt_id_slot_4) {
            newValue = ""+(wdt_id_slot_4.getSelectionModel().getSelectedIndex()+1);
            this.cs.setValue("wdt_id_slot_4", newValue);
        }
    }
}
