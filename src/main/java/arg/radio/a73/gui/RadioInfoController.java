/*
 * Fills read-only text fields with model, identifier, firmware version and last-write time taken
 * from the first "radio_info" document of a storage, and leaves the fields untouched when the
 * storage is null or has no such document.
 */
package arg.radio.a73.gui;

import gen.configurations.Document;
import gen.configurations.DocumentsStorage;

import java.util.Set;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

public class RadioInfoController {

	@FXML
	private TextField model_name;
	
	@FXML
	private TextField uhwid;
	
	@FXML
	private TextField fw_version;

	@FXML
	private TextField hardware_id;

	@FXML
	private TextField last_write_time;

	public void setConfiguration(DocumentsStorage storage) {

		if (null == storage)
			return;

		Set<Document> sections = storage.getDocuments("radio_info");
		if (sections.isEmpty()) {
			return;
		}

		// Only one document is read, the first one the set's iteration yields.
		Document section = (Document) sections.toArray()[0];
		
		model_name.setText(section.getValue("model_id"));
		uhwid.setText(section.getValue("uhwid"));
		fw_version.setText(section.getValue("fw_ver"));
		hardware_id.setText(section.getValue("hardware_id"));
		last_write_time.setText(section.getValue("last_wr_time"));
	}

}
