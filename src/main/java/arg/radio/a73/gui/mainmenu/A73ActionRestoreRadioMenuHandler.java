/*
 * Opens the restore-radio pane in its own window when the menu action fires. The window is
 * application-modal and owned by the main stage. The pane and its controller come from an FXML
 * file loaded with the handler's resource bundle. Both the scene and the controller get the parent
 * scene's stylesheets. Closing the window from its frame stops the controller.
 */
package arg.radio.a73.gui.mainmenu;

import gen.gui.PaneLoader;
import gen.gui.RestoreRadioPaneController;
import gen.gui.mainmenu.MainMenuHandler;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class A73ActionRestoreRadioMenuHandler implements MainMenuHandler {

    private final ResourceBundle rb;

    public A73ActionRestoreRadioMenuHandler(ResourceBundle rb) {
        this.rb = rb;
    }

    @Override
    public boolean handle(ActionEvent event, Stage parentStage) {
        PaneLoader<RestoreRadioPaneController> plRestore = new PaneLoader<>("/cps/fxml/RestoreRadioPane.fxml", rb);
        Scene scene = new Scene((Parent) plRestore.getView());
        RestoreRadioPaneController wpc = plRestore.getController();
        Stage st = new Stage();
        st.initOwner(parentStage);
        st.initModality(Modality.APPLICATION_MODAL);
        st.centerOnScreen();
        st.setResizable(false);
        // Only a close request from the window frame triggers stop(); closing the stage from code
        // does not fire this event.
        st.setOnCloseRequest(e -> {
            wpc.stop();
        });
        st.setTitle(rb.getString("key.restore_radio"));

        scene.getStylesheets().addAll(parentStage.getScene().getStylesheets());
        wpc.setStyleSheets(parentStage.getScene().getStylesheets());
        st.setScene(scene);
        st.show();

        // show() returns at once, unlike showAndWait(), so true is returned while the window is
        // still open.
        return true;
    }
}
