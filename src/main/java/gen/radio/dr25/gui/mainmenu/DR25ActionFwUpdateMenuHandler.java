/*
 * Opens the firmware update window as a modal child of the main window. It loads the updater pane
 * from FXML with the handler's resource bundle, applies the application stylesheet and passes the
 * new stage to the pane's controller.
 */
package gen.radio.dr25.gui.mainmenu;

import gen.gui.mainmenu.MainMenuHandler;
import gen.radio.dr25.updater.gui.UpdaterPaneController;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class DR25ActionFwUpdateMenuHandler implements MainMenuHandler {

	private final ResourceBundle rb;
	
	public DR25ActionFwUpdateMenuHandler(ResourceBundle rb) {
		super();
		this.rb = rb;
	}

	@Override
	public boolean handle(ActionEvent event, Stage parentStage) {
		try {
			Stage stage = new Stage();
			stage.setAlwaysOnTop(false);
			stage.initOwner(parentStage);
			// While the window is open, input to every other window of the application is blocked.
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.centerOnScreen();
			stage.setTitle(rb.getString("key.fw_update_title"));
			
			FXMLLoader fxmlLoader = new FXMLLoader();
			fxmlLoader.setResources(rb);
			
			// A missing FXML or stylesheet resource throws NullPointerException, which the catch
			// below does not handle.
			AnchorPane root = (AnchorPane)fxmlLoader.load(
					java.util.Objects.requireNonNull(this.getClass().getResource("/cps/fxml/dr25/updater/UpdaterLoaderPane.fxml")).openStream()
					);
			Scene scene = new Scene(root);
			scene.getStylesheets().add(java.util.Objects.requireNonNull(ClassLoader.getSystemResource("application.css")).toExternalForm());
			((UpdaterPaneController)fxmlLoader.getController()).setStage(stage);

			stage.setScene(scene);
			stage.show();
		} catch (IOException e) {
			e.printStackTrace();
			// Only an IOException from loading ends up here; the window is then not shown.
			return false;
		}
		
		return true;
	}
	
}
