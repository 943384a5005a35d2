/*
 * Writes the whole document storage to the fixed path given at construction. It returns true on
 * success and false for a null storage or an IOException.
 */
package gen.gui.mainmenu;

import gen.configurations.ConfigurationUtils;
import gen.configurations.DocumentsStorage;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.stage.Stage;

public class SaveMenuHandler implements MainMenuHandler {

    private final DocumentsStorage storage;
    private final String savePath;

    public SaveMenuHandler(DocumentsStorage storage, String path) {
        this.storage = storage;
        savePath = path;
    }

    @Override
    public boolean handle(ActionEvent event, Stage stage) {
        if(null == storage) {
            return false;
        }

        try {
            // Every save goes to the same savePath, and the user is never asked for a location.
            ConfigurationUtils.saveToDisk(storage, savePath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
