/*
 * Handles the open command: the user picks a .conf file, it is read into a fresh storage, and on
 * success the shared storage is emptied and refilled with the documents read. The App preferences
 * remember the folder of the last opened file and offer it as the starting folder next time.
 * handle returns true only when a file was chosen and read. Cancelling, a null storage or a read
 * failure each return false.
 */
package gen.gui.mainmenu;

import gen.configurations.ConfigurationUtils;
import gen.configurations.DocumentsStorage;
import gen.configurations.DocumentsStorageLinkedHashSet;
import gen.prefs.App;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class OpenMenuHandler implements MainMenuHandler {

    private final DocumentsStorage storage;
    private final ResourceBundle rb;

    public OpenMenuHandler(DocumentsStorage storage, ResourceBundle rb) {
        this.storage = storage;
        this.rb = rb;
    }

    @Override
    public boolean handle(ActionEvent event, Stage stage) {
        if(null == storage) {
            return false;
        }

        try {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(rb.getString("key.open_file"));


            fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(rb.getString("key.config_file_descr"), "*.conf")
            );

            String last_path = App.get("last_open_path", "");
            // Falls back to the user's home folder when no path is remembered or the remembered
            // path no longer exists.
            if(!last_path.isEmpty())
            {
                File lp = new File(last_path);
                if(lp.exists()) {
                    fileChooser.setInitialDirectory(lp);
                } else {
                    fileChooser.setInitialDirectory(new File(System.getProperty("user.home") + File.separator));
                }
            } else {
                fileChooser.setInitialDirectory(new File(System.getProperty("user.home") + File.separator));
            }

            File file = fileChooser.showOpenDialog(stage);
            if(file == null) {
                return false;
            }

            // the file is read first: one that can't be read leaves the open configuration in place
            DocumentsStorage read = new DocumentsStorageLinkedHashSet();
            ConfigurationUtils.readFromDisk(read, file.getAbsolutePath());
            // Cleared and refilled in place, so every holder of this storage object sees the new
            // documents.
            storage.clear();
            read.getDocuments().forEach(storage::saveDocument);
            App.put("last_open_path", file.getParentFile().getAbsolutePath());
            return true;

        } catch (IOException | IllegalArgumentException e) {
            // Forgets the remembered folder, so the next open starts from the home folder.
            App.put("last_open_path", "");
            e.printStackTrace();
            return false;
        }
    }
}
