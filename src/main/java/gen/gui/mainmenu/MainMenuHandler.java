/*
 * Contract for main menu actions, each reporting success through its boolean result.
 */
package gen.gui.mainmenu;

import javafx.event.ActionEvent;
import javafx.stage.Stage;

public interface MainMenuHandler {
    public boolean handle(ActionEvent event, Stage stage);
}
