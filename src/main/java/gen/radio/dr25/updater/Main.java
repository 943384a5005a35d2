/*
 * Starts the standalone updater window. main points the preferences at this class, loads the
 * Russian bundle from the classpath and launches JavaFX. start then builds the pane from FXML with
 * that bundle, sets the radio descriptor and shows a fixed-size stage. The bundle sits in a static
 * field, so main must load it before launch for start to see it.
 */
package gen.radio.dr25.updater;

import gen.RBundle;
import gen.Vendor;
import gen.gui.PaneLoader;
import gen.gui.utils.RadioGUIUtils;
import gen.radio.AppInstance;
import gen.radio.Radio;
import gen.radio.dr25.DR25P45RadioDescriptor;
import gen.radio.dr25.updater.gui.UpdaterStandalonePaneController;

import java.io.IOException;
import java.util.Objects;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import belrivio.PRINT;

public class Main extends Application {
    private static ResourceBundle rb=null;
    private static PaneLoader<UpdaterStandalonePaneController> plMain=null;

    @Override
    public void start(Stage primaryStage) throws Exception {
        AppInstance.setApp(this);
        try {

            String osName = System.getProperty("os.name").toLowerCase();
            if (osName.contains("mac")) {

                System.setProperty("apple.laf.useScreenMenuBar","true");
                System.setProperty("com.apple.mrj.application.apple.menu.about.name", "RK-UPDATE");
            }

            plMain =  new PaneLoader<>("/cps/fxml/dr25/updater/UpdaterStandalonePane.fxml", rb);

            Radio.setDescriptor(new DR25P45RadioDescriptor());
            RadioGUIUtils.setResourceBundle(rb);

            Scene scene = new Scene((Parent) plMain.getView());

            // The controller keeps this stage and hands it to its upload action.
            plMain.getController().setStage(primaryStage);
            primaryStage.setScene(scene);
            primaryStage.setResizable(false);
            // Closing the window ends the JavaFX toolkit and then the whole JVM.
            primaryStage.setOnCloseRequest(event -> {
                Platform.exit();
                System.exit(0);
            });
            primaryStage.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On any setup failure the trace is printed and the app exits instead of showing a
            // partial window.
            Platform.exit();
        }
    }

    public static void main(final String[] args) {
        Vendor.setPrefsPath(Main.class);
        var path = "/language_ru.properties";

        try(var is = Main.class.getResourceAsStream(path)) {
            // A missing resource yields a null stream, which requireNonNull turns into a
            // NullPointerException caught below, so startup stops with a RuntimeException.
            rb = new PropertyResourceBundle(Objects.requireNonNull(is));
            RBundle.set(rb);
        } catch (IOException | NullPointerException e) {
            PRINT.LN("Can't load bundle " + path);
            throw new RuntimeException(e);
        }

        PRINT.ON(false);
        launch(args);
    }
}
