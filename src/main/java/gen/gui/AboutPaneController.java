/*
 * Backs the about dialog: once the view is loaded, clicking its hyperlink opens a fixed web page
 * in the system browser through the running application's host services.
 */
package gen.gui;

import gen.radio.AppInstance;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;

public class AboutPaneController implements Initializable {

    @FXML
    private Hyperlink hyperlink;

    public AboutPaneController() {}

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        hyperlink.setOnAction(event -> {
            AppInstance.getApp().getHostServices().showDocument("https://vendor.example");
        });
    }
}
