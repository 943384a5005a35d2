/*
 * Shows the A73 preferences pane in an always-on-top, application-modal window owned by the main
 * stage. The pane is loaded through DRConfigPaneLoader with the handler's resource bundle and
 * wrapped in an AnchorPane. It is styled with Main's application stylesheet rather than the parent
 * scene's sheets. The handler never reads the settings back, since the pane's controller saves
 * each selection as it is made.
 */
package arg.radio.a73.gui.mainmenu;

import arg.DRConfigPaneLoader;
import arg.Main;

import gen.gui.PaneLoader;
import gen.gui.mainmenu.MainMenuHandler;

import java.util.Objects;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class A73PrefsMenuHandler implements MainMenuHandler {

    private final ResourceBundle rb;

    public A73PrefsMenuHandler(ResourceBundle rb) {
        this.rb = rb;
    }

    @Override
    public boolean handle(ActionEvent event, Stage parentStage) {
        Stage stage = new Stage();
        stage.setAlwaysOnTop(true);
        stage.initOwner(parentStage);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.centerOnScreen();
        FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setResources(rb);
        PaneLoader<A73PreferencesPaneController> plSettings = new DRConfigPaneLoader<>("/dr_config/fxml/a73/mainmenu/A73PreferencesPane.fxml", rb);
        AnchorPane root = new AnchorPane(plSettings.getView());
        Scene scene = new Scene(root);
        scene.getStylesheets().add(Objects.requireNonNull(Main.getCssUrl().toExternalForm()));
        stage.setScene(scene);
        stage.show();
        return true;
    }
}
