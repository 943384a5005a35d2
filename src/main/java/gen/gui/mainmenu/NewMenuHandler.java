/*
 * Resets the shared document storage to a starting configuration for the current radio. It clears
 * the storage, then reads "<radio name>.conf", either through the injected URL getter when one is
 * set or by file name otherwise. If either path throws, it falls back to the descriptor's own new
 * configuration.
 */
package gen.gui.mainmenu;

import gen.configurations.ConfigurationUtils;
import gen.configurations.DocumentsStorage;
import gen.radio.Radio;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.stage.Stage;

public class NewMenuHandler implements MainMenuHandler {

    public interface NewConfigURLGetter {
        public URL get(String fName);
    }

    /**
     * Static and shared by every instance; while it is null, reading goes by plain file name.
     */
    private static NewConfigURLGetter newConfigURLGetter = null;

    public static void setNewConfigURLGetter(NewConfigURLGetter g) {
        newConfigURLGetter = g;
    }

    private final DocumentsStorage c;

    public NewMenuHandler(DocumentsStorage storage, ResourceBundle rb) {
        this.c = storage;
    }

    @Override
    public boolean handle(ActionEvent event, Stage stage) {
        if(null == c) {
            return false;
        }

        // Clearing first means the fallback below starts from an empty storage rather than old
        // documents.
        c.clear();

        try {
            if(newConfigURLGetter != null) {
                ConfigurationUtils.readFromDisk(c, newConfigURLGetter.get(Radio.getDescriptor().getName() + ".conf").openStream());
            } else {
                ConfigurationUtils.readFromDisk(c, Radio.getDescriptor().getName() + ".conf");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("Unable to find default configuration for " + Radio.getDescriptor().getName() + ".conf");
            Radio.getDescriptor().newConfiguration(c);
        }
        
        // Also true when the fallback was used; false comes only from a null storage.
        return true;
    }
}
