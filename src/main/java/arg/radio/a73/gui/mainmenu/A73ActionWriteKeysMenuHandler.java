/*
 * Opens the encryption-key writing pane in an application-modal window owned by the main stage.
 * Before the window is shown, the pane's controller is given the configuration the main pane's
 * controller holds at that moment. The scene and the controller take the parent scene's
 * stylesheets. A close request from the window frame stops the controller.
 */
package arg.radio.a73.gui.mainmenu;

import gen.gui.MainPaneController;
import gen.gui.PaneLoader;
import gen.gui.WriteKeysPaneController;
import gen.gui.mainmenu.MainMenuHandler;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class A73ActionWriteKeysMenuHandler implements MainMenuHandler {

    private final ResourceBundle rb;

    public A73ActionWriteKeysMenuHandler(ResourceBundle rb) {
        this.rb = rb;
    }

    @Override
    public boolean handle(ActionEvent event, Stage parentStage) {
        PaneLoader<WriteKeysPaneController> plWrite = new PaneLoader<>("/cps/fxml/WriteKeysPane.fxml", rb);
        Scene scene = new Scene((Parent) plWrite.getView());
        WriteKeysPaneController wpc = plWrite.getController();
        Stage st = new Stage();
        wpc.setConfiguration(MainPaneController.get().getConfiguration());
        // initOwner and initModality must run before the stage is shown, or JavaFX throws
        // IllegalStateException, so they come before show().
        st.initOwner(parentStage);
        st.initModality(Modality.APPLICATION_MODAL);
        st.centerOnScreen();
        st.setResizable(false);
        st.setOnCloseRequest(e -> {
            wpc.stop();
        });
        st.setTitle(rb.getString("key.write_encryption_keys"));

        scene.getStylesheets().addAll(parentStage.getScene().getStylesheets());
        wpc.setStyleSheets(parentStage.getScene().getStylesheets());
        st.setScene(scene);
        st.show();

        return true;
    }
}
