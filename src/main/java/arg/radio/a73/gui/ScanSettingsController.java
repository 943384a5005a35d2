/*
 * A JavaFX controller that extends Observable, so other objects can register as its observers.
 */
package arg.radio.a73.gui;

import gen.configurations.DocumentsStorage;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public class ScanSettingsController  extends Observable implements Initializable {

	public ScanSettingsController() {
	}

	/**
	 * The JavaFX FXML loader calls this after injecting the controller's annotated fields.
	 */
	@Override
	public void initialize(URL location, ResourceBundle rb) {
	}

	public void setConfiguration(DocumentsStorage c) {
	}
}
