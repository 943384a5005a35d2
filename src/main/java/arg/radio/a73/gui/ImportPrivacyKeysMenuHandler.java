/*
 * Replaces all privacy key documents in the current storage with the ones read from a chosen
 * ".keys" file. The file is read into a separate storage first. Existing "enc_key" and
 * "additional_enc_key" documents are then removed, and every document read from the file is saved.
 * Afterwards the key ID list is refreshed and the main pane reloaded. The folder is remembered
 * under "last_open_path", separate from the export path.
 */
package arg.radio.a73.gui;

import arg.Main;

import gen.configurations.ConfigurationUtils;
import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.configurations.DocumentsStorageLinkedHashSet;
import gen.gui.mainmenu.MainMenuHandler;
import gen.gui.utils.RadioGUIUtils;
import gen.prefs.App;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class ImportPrivacyKeysMenuHandler implements MainMenuHandler {
	
	private final DocumentsStorage storage;
	private final ResourceBundle rb;
	
	public ImportPrivacyKeysMenuHandler(DocumentsStorage storage, ResourceBundle rb) {
		this.storage = storage;
		this.rb = rb;
	}

	@Override
	public boolean handle(ActionEvent event, Stage stage) {
		if(null == storage) return false;
		
		try {
			FileChooser fileChooser = new FileChooser();
	    	
			fileChooser.setTitle(rb.getString("key.open_file"));	    	
			fileChooser.getExtensionFilters().addAll(
	    		new FileChooser.ExtensionFilter(rb.getString("key.config_file_descr"), "*.keys")); 
	    	
			// Falls back to the home folder when no path is remembered or the remembered folder no
			// longer exists.
			String last_path = App.get("last_open_path","");
			if(!last_path.isEmpty()) {
				File lp = new File(last_path);
				if(lp.exists())
					fileChooser.setInitialDirectory(lp);
				else 
					fileChooser.setInitialDirectory(new File(System.getProperty("user.home") + File.separator ));
			}
			else 
				fileChooser.setInitialDirectory(new File(System.getProperty("user.home") + File.separator ));
			
			File file = fileChooser.showOpenDialog(stage);
			// Returns false when the user cancels, and storage is left unchanged.
			if(file == null) return false;
			
			// the file is read first: one that can't be read leaves the current keys in place
			DocumentsStorage read_keys = new DocumentsStorageLinkedHashSet();
			ConfigurationUtils.readKeysFromDisk(read_keys, file.getAbsolutePath());
			
			// Need to clear current key configurations - replace entire existing key-related configurations, do not add to
			Set<Document> keys_cs = storage.getDocuments("enc_key");
			for(Document cs: keys_cs)
				storage.removeDocument(cs);
			
			keys_cs = storage.getDocuments("additional_enc_key");
			for(Document cs: keys_cs)
				storage.removeDocument(cs);
	    	
			// Saves every document in the temporary storage whatever its type, not only the two
			// key types removed above.
			read_keys.getDocuments().forEach(storage::saveDocument);
			// The key ID list is rebuilt after the new keys are saved, so it lists only the
			// imported keys.
			RadioGUIUtils.updateKeyIDList(storage);
			
			/**
			 * Reload the main pane with the updated configuration
			 */
			Main.getMainPaneController().setConfiguration(storage);
			
			// The folder is remembered only after the whole import succeeds.
			App.put("last_open_path", file.getParentFile().getAbsolutePath());
		}
		catch (IOException | IllegalArgumentException e) {
			// The remembered path is cleared on failure, so the next import dialog starts in the
			// home folder.
			App.put("last_open_path", "");
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
}
