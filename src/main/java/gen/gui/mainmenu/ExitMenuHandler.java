/*
 * Shuts down JavaFX, then ends the JVM, so the return statement is never reached.
 */
package gen.gui.mainmenu;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.stage.Stage;

public class ExitMenuHandler implements MainMenuHandler  {

    @Override
    public boolean handle(ActionEvent event, Stage stage) {
        Platform.exit();
        System.exit(0);
        return true;
    }
}
