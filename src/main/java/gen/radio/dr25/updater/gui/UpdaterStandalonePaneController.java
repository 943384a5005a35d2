package gen.radio.dr25.updater.gui;

import gen.gui.utils.IPAddressTextFormatter;
import gen.gui.utils.LengthLimitTextFormatter;
import gen.prefs.App;
import gen.radio.dr25.gui.mainmenu.DR25ActionFwUpdateMenuHandler;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import belrivio.PRINT;

public class UpdaterStandalonePaneController implements Initializable {
    /**
     * Longest login or password the formatters accept and the focus listeners will save.
     */
    public static final int USER_NAME_PWD_MAX_LENGTH = 32;

    @FXML // fx:id="ip_address"
    private TextField ip_address; // Value injected by FXMLLoader

    @FXML // fx:id="user_name"
    private TextField user_name; // Value injected by FXMLLoader

    @FXML // fx:id="user_pwd"
    private TextField user_pwd; // Value injected by FXMLLoader

    @FXML
    public Button jfx_upload_btn;
    private ResourceBundle m_rb = null;
    private Stage m_stage;

    @FXML
    private void onIpChanged(ActionEvent event) {
        App.put("con_address", ip_address.getText());
    }

    @FXML
    private void onLoginChanged(ActionEvent event) {
        App.put("con_login", user_name.getText());
    }

    @FXML
    private void onpasswordChanged(ActionEvent event) {
        App.put("con_password", user_pwd.getText());
    }

    private static final String regex = "\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b";

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        m_rb = rb;
        ip_address.setText(App.get("con_address", "10.100.100.100"));
        ip_address.setTextFormatter(new IPAddressTextFormatter());
        ip_address.focusedProperty().addListener((observable, oldPropertyValue, newPropertyValue) -> {
            var str = ip_address.getText();
            // Saved only when focus is lost and the text is a full dotted address, so a half-typed
            // value isn't stored.
            if (!newPropertyValue && str.matches(regex)) {
                App.put("con_address", str);
                PRINT.LN("Saving: " + str);
            }
        });

        user_name.setText(App.get("con_login", "admin"));
        user_name.setTextFormatter(new LengthLimitTextFormatter(USER_NAME_PWD_MAX_LENGTH));
        user_name.focusedProperty().addListener((observable, oldPropertyValue, newPropertyValue) -> {
            var str = user_name.getText();
            // The length check backs up the formatter's limit; a 33-character text wouldn't be
            // saved.
            if (!newPropertyValue && str.length() <= USER_NAME_PWD_MAX_LENGTH) {
                App.put("con_login", str);
            }
        });

        user_pwd.setText(App.get("con_password", "admin"));
        user_pwd.setTextFormatter(new LengthLimitTextFormatter(USER_NAME_PWD_MAX_LENGTH));
        user_pwd.focusedProperty().addListener((observable, oldPropertyValue, newPropertyValue) -> {
            var str = user_pwd.getText();
            if (!newPropertyValue && str.length() <= USER_NAME_PWD_MAX_LENGTH) {
                App.put("con_password", str);
            }
        });
    }

    public void onUploadBtnPressed(ActionEvent actionEvent) {
        // m_stage is null unless setStage was called first, as Main does right after loading.
        var menuHandler = new DR25ActionFwUpdateMenuHandler(m_rb);
        menuHandler.handle(actionEvent, m_stage);
    }

    public void setStage(Stage stage)
    {
        m_stage = stage;
    }
}
