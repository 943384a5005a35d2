/*
 * A JavaFX controller for a pane of digital radio settings, kept in sync with a single "digi_sets"
 * document of a DocumentsStorage. initialize prepares the controls and attaches text listeners,
 * setConfiguration selects or creates the document and loads its values into the controls, and
 * onChangeAction writes back combo box and check box changes. Text fields are saved on every text
 * change, while the other controls are saved only through the FXML action handler. Combo boxes are
 * stored as their selected index, and check boxes as "1" or "0".
 */
package arg.radio.a73.gui;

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
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class DigitalSettingsPaneController extends Observable implements Initializable {

	@FXML
	private TextField station_id;
	@FXML
	private TextField grp_call_tmt;
	@FXML
	private TextField ind_call_tmt;

	@FXML
	private TextField bs_act_tmt;	

	@FXML
	private ComboBox<String> vocoder_type;
	
	@FXML
	private CheckBox data_on;

	@FXML
	private CheckBox call_alert_decode;
	
	@FXML
	private CheckBox radio_check_decode;
	
	@FXML
	private ComboBox<String> radio_mon_on_decode;
	
	@FXML
	private CheckBox bcast_call_decode;	
	
	@FXML
	private CheckBox increment_after_write;	
	
	/**
	 * The settings document being edited; null until a storage is set, or after
	 * setConfiguration(null).
	 */
	private Document cs = null;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
        station_id.setTextFormatter(new DmrIdTextFormatter());
        HelpDisplay.addHelp(station_id, "help.station_id");
        
        grp_call_tmt.setTextFormatter(new ValueLimitTextFormatter(10000));
        HelpDisplay.addHelp(grp_call_tmt, "help.grp_call_tmt");
        ind_call_tmt.setTextFormatter(new ValueLimitTextFormatter(10000));
        HelpDisplay.addHelp(ind_call_tmt, "help.ind_call_tmt");
        // The base-station timeout gets a smaller limit (2000) than the two call timeouts (10000).
        bs_act_tmt.setTextFormatter(new ValueLimitTextFormatter(2000));
        HelpDisplay.addHelp(bs_act_tmt, "help.bs_act_tmt");
        
        HelpDisplay.addHelp(vocoder_type, "help.vocoder");
        
        HelpDisplay.addHelp(call_alert_decode, "help.call_alert_decode");
        HelpDisplay.addHelp(radio_check_decode, "help.radio_check_decode");
        HelpDisplay.addHelp(radio_mon_on_decode, "help.radio_mon_on_decode");
        HelpDisplay.addHelp(bcast_call_decode, "help.bcast_call_decode");
        
        HelpDisplay.addHelp(increment_after_write, "help.increment_after_write");
        
        HelpDisplay.addHelp(data_on, "help.dmr_data_on");
		
		ObservableList<String> d_list = FXCollections.observableArrayList();
        
        d_list.add(rb.getString("default"));
        d_list.add(rb.getString("codec2"));
        vocoder_type.setItems(d_list);
        // The stored "vocoder" value is this list's index, so 0 means the default entry and 1
        // means codec2; reordering the list changes what saved values mean.
        vocoder_type.getSelectionModel().select(0);
        
        d_list = FXCollections.observableArrayList();
        // Index 0 means off and indexes 1 to 3 are the three durations; "radio_mon_dec" stores
        // this index.
        d_list.add(rb.getString("off"));
        d_list.add("10 c.");
        d_list.add("15 c.");
        d_list.add("20 c.");
        radio_mon_on_decode.setItems(d_list);
        radio_mon_on_decode.getSelectionModel().select(0);
                
		// These listeners call cs without a null check, so text must not change before
		// setConfiguration has set a document. The setText calls in setConfiguration also fire
		// them, which writes a default such as "4000" into the document when the key was missing.
		station_id.textProperty().addListener((observable, oldValue, newValue) -> {
        	cs.setValue("station_id", newValue);
		});   
		
		grp_call_tmt.textProperty().addListener((observable, oldValue, newValue) -> {
        	cs.setValue("grp_call_tmt", newValue);
		});
		
		ind_call_tmt.textProperty().addListener((observable, oldValue, newValue) -> {
        	cs.setValue("ind_call_tmt", newValue);
		});
		
		bs_act_tmt.textProperty().addListener((observable, oldValue, newValue) -> {
        	cs.setValue("bs_act_timeout", newValue);
		});
	}

	public void setConfiguration(DocumentsStorage c) {
		if(null == c) {
			cs = null;
			return;
		}
		
		// Only one section is used; if several exist, whichever comes first in the set's array is
		// taken.
		Set<Document> sections = c.getDocuments("digi_sets");
		if(sections.isEmpty()) {
			// A missing section is created and saved at once, so later edits always have a
			// document to write into.
			cs = ConfigurationUtils.newDigitalSettingsConfigurationSection(c);
			c.saveDocument(cs);
		}
		else
			cs = (Document)sections.toArray()[0];
		
		// A missing key gives index 0, the first entry of the list.
		vocoder_type.getSelectionModel().select(cs.getValueInt("vocoder", 0));
		
		station_id.setText(cs.getValueString("station_id", "000001"));
		
		grp_call_tmt.setText(cs.getValueString("grp_call_tmt", "4000"));
		ind_call_tmt.setText(cs.getValueString("ind_call_tmt", "4000"));
		bs_act_tmt.setText(cs.getValueString("bs_act_timeout", "200"));
		
		String v = cs.getValue("c_alert_dec");
		// Only the exact string "1" checks the box; a missing or any other value leaves it
		// cleared.
		call_alert_decode.setSelected(v != null && v.equals("1"));
		
		v = cs.getValue("r_check_dec");
		radio_check_decode.setSelected(v != null && v.equals("1"));
		
		v = cs.getValue("bcast_dec");
		bcast_call_decode.setSelected(v != null && v.equals("1"));
		
		v = cs.getValue("station_id_increment");
		increment_after_write.setSelected(v != null && v.equals("1"));
		
		radio_mon_on_decode.getSelectionModel().select(cs.getValueInt("radio_mon_dec", 0));
		
		v = cs.getValue("dmr_data_on");
		data_on.setSelected(v != null && v.equals("1"));
	}
	
	private String getString(ComboBox<String> cb) {
        // This is -1 when nothing is selected, and it would be stored as "-1".
        int idx = cb.getSelectionModel().getSelectedIndex();
        return Integer.toString(idx);
	}
	
	private String getString(CheckBox cb) {
		return cb.isSelected() ? "1" : "0";
	}

	@FXML
	public void onChangeAction(ActionEvent event) {
		// Text fields are not handled here, because their listeners already save them. Each action
		// is matched by identity to one control and writes one key.
		Object src = event.getSource();
		if(cs == null) return;
		
		if(src == data_on) {
			cs.setValue("dmr_data_on", getString(data_on));
		}
		else if(src == vocoder_type) {
			cs.setValue("vocoder", getString(vocoder_type));
		}
		else if(src == call_alert_decode) {
			cs.setValue("c_alert_dec", getString(call_alert_decode));
		}
		else if(src == radio_check_decode) {
			cs.setValue("r_check_dec", getString(radio_check_decode));
		}
		else if(src == radio_mon_on_decode) {
			cs.setValue("radio_mon_dec", getString(radio_mon_on_decode));
		}
		else if(src == bcast_call_decode) {
			cs.setValue("bcast_dec", getString(bcast_call_decode));
		}
		else if(src == increment_after_write) {
			cs.setValue("station_id_increment", getString(increment_after_write));
		}
	}
}
