/*
 * Backs the A73 preferences pane. Three combo boxes save the serial port name and the language and
 * theme indexes through App as soon as each selection changes. initialize lists the system serial
 * ports, restores the saved choices and installs a password listener. Each edit becomes an
 * uppercase 32-hex-digit MD5 digest passed to A73Protocol.setPassword, or an empty string when the
 * field is cleared. The raw text is kept in a static cache so the field is refilled whenever the
 * pane is opened again.
 */
package arg.radio.a73.gui.mainmenu;

import arg.protocols.A73Protocol;
import arg.radio.a73.gui.MainSettingsController;

import com.fazecast.jSerialComm.SerialPort;

import gen.prefs.App;

import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;

public class A73PreferencesPaneController implements Initializable {

    /**
     * Static, so it is shared by every instance of the pane and outlives it; reopening the pane
     * shows the last typed text.
     */
    private static String pwd_cache = "";
    @FXML
    private ComboBox<String> comPortSelector;

    @FXML
    private ComboBox<String> langSelector;

    @FXML
    private ComboBox<String> themeSelector;

    @FXML
    private PasswordField password;

    /**
     * Created on the first non-empty password, then reused and reset before each later digest.
     */
    private MessageDigest md = null;

    @FXML
    private void onComPortSelected(ActionEvent event) {
        App.put("com_port_name", comPortSelector.getSelectionModel().getSelectedItem());
    }

    @FXML
    private void onLangSelected(ActionEvent event) {
        // The index is stored, so the item order set in initialize (Russian at 0, English at 1)
        // must stay in step with saved values.
        App.put("lang", Integer.toString(langSelector.getSelectionModel().getSelectedIndex()));
    }

    @FXML
    private void onThemeSelected(ActionEvent event) {
        App.put("theme", Integer.toString(themeSelector.getSelectionModel().getSelectedIndex()));
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        SerialPort[] sps = SerialPort.getCommPorts();
        ObservableList<String> d_list = FXCollections.observableArrayList();
        for (SerialPort sp : sps) {
            d_list.add(sp.getSystemPortName());
        }
        comPortSelector.setItems(d_list);
        comPortSelector.getSelectionModel().select(App.get("com_port_name", ""));

        password.setTextFormatter(new MainSettingsController.PasswordTextFormatter());
        password.setText(pwd_cache);

        password.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                pwd_cache = newValue;
                // A cleared field sets an empty protocol password rather than hashing the empty
                // string.
                if (newValue.isEmpty()) {
                    A73Protocol.setPassword("");
                    return;
                }

                byte[] bytesOfMessage = newValue.getBytes(StandardCharsets.UTF_8);

                if (md == null) {
                    md = MessageDigest.getInstance("MD5");
                } else {
                    md.reset();
                }
                byte[] thedigest = md.digest(bytesOfMessage);

                // Signum 1 keeps the value non-negative, but toString(16) drops leading zeros, so
                // a digest whose first byte is 0x0A yields 31 digits and the loop pads it back to
                // 32.
                BigInteger bigInt = new BigInteger(1, thedigest);
                String hashtext = bigInt.toString(16);

                while (hashtext.length() < 32) {
                    hashtext = "0" + hashtext;
                }
                hashtext = hashtext.toUpperCase();
                A73Protocol.setPassword(hashtext);
            } catch (java.security.NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        });

        d_list = FXCollections.observableArrayList();
        d_list.add(rb.getString("key.theme_white"));
        d_list.add(rb.getString("key.theme_dark"));

        d_list = FXCollections.observableArrayList();

        d_list.add(rb.getString("key.lang_ru"));
        d_list.add(rb.getString("key.lang_eng"));
        langSelector.setItems(d_list);
        // With no saved value, index 0, the first listed language, is selected.
        langSelector.getSelectionModel().select(App.getInt("lang", 0));

        d_list = FXCollections.observableArrayList();
        d_list.add(rb.getString("key.theme_white"));
        d_list.add(rb.getString("key.theme_dark"));
        themeSelector.setItems(d_list);
        themeSelector.getSelectionModel().select(App.getInt("theme", 0));
    }
}
