/*
 * Opens a modal About window owned by the calling stage, builds its layout from the FXML stream
 * that the static root URL getter supplies, and localizes it with the bundle given at
 * construction. setRootURLGetter must be called before handle, because handle calls the getter
 * directly.
 */
package gen.gui.mainmenu;

import java.io.IOException;
import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class AboutMenuHandler implements MainMenuHandler {

    public interface RootURLGetter {
        public URL get();
    }

    /**
     * Static, so every instance shares one getter, and it stays set until replaced.
     */
    private static RootURLGetter rootURLGetter = null;

    public static void setRootURLGetter(RootURLGetter g) {
        rootURLGetter = g;
    }

    private final ResourceBundle rb;

    public AboutMenuHandler(ResourceBundle rb) {
        this.rb = rb;
    }

    @Override
    public boolean handle(ActionEvent event, Stage parentStage) {

        try {
            Stage stage = new Stage();
            stage.setAlwaysOnTop(false);
            stage.initOwner(parentStage);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.centerOnScreen();
            FXMLLoader fxmlLoader = new FXMLLoader();

            fxmlLoader.setResources(rb);

            // A failure to open or parse the stream is an IOException, so handle returns false and
            // no window is shown.
            AnchorPane root = fxmlLoader.load(Objects.requireNonNull(rootURLGetter.get().openStream()));

            final Scene scene = new Scene(root);
            // If application.css is absent from the system classpath, requireNonNull throws a
            // NullPointerException, which the IOException catch below does not handle.
            scene.getStylesheets().add(Objects.requireNonNull(ClassLoader.getSystemResource("application.css")).toExternalForm());

            stage.setScene(scene);
            stage.show();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
