/*
 * Edits the single roam_sets document. Three text fields copy their text into the document under
 * the same keys, and the combo box stores its selected index as active_roaming. setConfiguration
 * uses the first roam_sets document and creates and saves a default one when there is none. The
 * section field is cleared while the controls are filled, so the loaded values are not written
 * straight back.
 */
package arg.radio.a73.gui;

import gen.configurations.ConfigurationUtils;
import gen.configurations.Document;
import gen.configurations.DocumentsStorage;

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

/**
 * Настройки роуминга (документ roam_sets).
 */
public class RoamingSettingsController extends Observable implements Initializable {
	@FXML
	private TextField roam_beacon_tmt;
	@FXML
	private TextField roam_rssi_thresd;
	@FXML
	private TextField roam_not_found_tmt;
	@FXML
	private ComboBox<String> active_roaming;

	private Document section = null;

	/**
	 * Each text change is stored under key, but only while section is set.
	 */
	private void bind(TextField field, String key) {
		field.textProperty().addListener((observable, oldValue, newValue) -> {
			if (section != null)
				section.setValue(key, newValue);
		});
	}

	@Override
	public void initialize(URL location, ResourceBundle rb) {
		bind(roam_beacon_tmt, "roam_beacon_tmt");
		bind(roam_rssi_thresd, "roam_rssi_thresd");
		bind(roam_not_found_tmt, "roam_not_found_tmt");
		// Item order matters: index 0 is off and index 1 is on, matching the stored active_roaming
		// value.
		active_roaming.setItems(FXCollections.observableArrayList(rb.getString("off"), rb.getString("on")));
	}

	public void setConfiguration(DocumentsStorage storage) {
		if (null == storage) {
			section = null;
			return;
		}
		Set<Document> sections = storage.getDocuments("roam_sets");
		Document s;
		if (sections.isEmpty()) {
			s = ConfigurationUtils.newRoamingSettingsConfigurationSection(storage);
			storage.saveDocument(s);
		} else
			s = (Document) sections.toArray()[0];

		// With section null, the listeners added by bind skip their writes while setText runs;
		// section is assigned only after every control is loaded.
		section = null;
		roam_beacon_tmt.setText(s.getValue("roam_beacon_tmt"));
		roam_rssi_thresd.setText(s.getValue("roam_rssi_thresd"));
		roam_not_found_tmt.setText(s.getValue("roam_not_found_tmt"));
		// A missing or non-numeric active_roaming gives 0, which selects off.
		active_roaming.getSelectionModel().select(s.getValueInt("active_roaming", 0));
		section = s;
	}

	@FXML
	public void onChangeAction(ActionEvent event) {
		// Only actions from the combo box are stored; the selected index is saved as a number.
		if (section != null && event.getSource() == active_roaming)
			section.setValue("active_roaming", active_roaming.getSelectionModel().getSelectedIndex());
	}
}
