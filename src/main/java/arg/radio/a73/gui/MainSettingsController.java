/*
 * Edits the radio's main settings by binding FXML controls to the first "main_sets" document of a
 * DocumentsStorage. initialize runs first and installs listeners that write station name, password
 * hash and startup PIN digits straight into the held section; setConfiguration must then be called
 * to pick or create that section and load its values into the controls. onChangeAction writes the
 * checkbox toggles back as "1"/"0" or "true"/"false" flags. Station-name edits also mark this
 * Observable as changed and notify its observers.
 */
package arg.radio.a73.gui;

import gen.configurations.ConfigurationUtils;
import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.gui.utils.LengthLimitTextFormatter;
import gen.radio.HelpDisplay;

import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

public class MainSettingsController extends Observable implements Initializable {

	private final static int STATION_NAME_MAX_LEN = 16;

	/**
	 * Accepts an edit only if the resulting text is empty, or is at most 16 characters drawn from
	 * A–Z, a–z and 0–9; for example typing "!" or a seventeenth character is rejected and the
	 * field keeps its previous text.
	 */
	public static class PasswordTextFormatter extends TextFormatter<String> {
		public PasswordTextFormatter() {
			super((change) -> {
				String text = change.getControlNewText();
				if (text.isEmpty())
					return change;
				if (text.length() > STATION_NAME_MAX_LEN)
					return null;
				if (text.matches("[A-Za-z0-9]*"))
					return change;
				return null;
			});
		}
	}
	
	@FXML
	private TextField station_name;
	
	@FXML
	private CheckBox silence_mode;	

	@FXML
	private CheckBox start_sound;
	
	@FXML
	private CheckBox call_end_sound;

	@FXML
	private CheckBox chan_alert;
	
	@FXML
	private CheckBox batt_save;
	
	@FXML
	private PasswordField password;
	
	@FXML
	private CheckBox password_on;
	
	@FXML
	private CheckBox startup_pin_on;
	
	@FXML
	private Spinner<Integer> startup_pin_0;
	
	@FXML
	private Spinner<Integer> startup_pin_2;
	
	@FXML
	private Spinner<Integer> startup_pin_1;
	
	/**
	 * Current settings document; null until setConfiguration supplies a storage, and the password
	 * and action handlers skip writing while it is null.
	 */
	private Document section = null;
	/**
	 * Created on first use by the password listener and reset before each later digest, so one
	 * instance is reused.
	 */
	private MessageDigest messageDigest = null;
	private ResourceBundle bundle = null;
	
	@SuppressWarnings("unchecked")
	@Override
	public void initialize(URL location, ResourceBundle resources) {

		bundle = resources;
		
		// Also fires when setConfiguration calls setText, so loading a section writes its station
		// name back into it.
		station_name.textProperty().addListener((observable, oldValue, newValue) -> {
			section.setValue("station_name", newValue);
			setChanged();
			this.notifyObservers();
		});		
		station_name.setTextFormatter(new LengthLimitTextFormatter(STATION_NAME_MAX_LEN));
		HelpDisplay.addHelp(station_name, "help.radio_name");
		
		HelpDisplay.addHelp(silence_mode, "help.silence_mode");
		HelpDisplay.addHelp(start_sound, "help.start_sound");
		HelpDisplay.addHelp(call_end_sound, "help.call_end_sound");
		HelpDisplay.addHelp(chan_alert, "help.chan_alert");
		HelpDisplay.addHelp(batt_save, "help.batt_save");
		
		HelpDisplay.addHelp(password, "help.radio_password");
		HelpDisplay.addHelp(password_on, "help.radio_password");
		
		HelpDisplay.addHelp(startup_pin_on, "startup_pin_on");
		HelpDisplay.addHelp(startup_pin_0, "startup_pin_d1");
		HelpDisplay.addHelp(startup_pin_1, "startup_pin_d2");
		HelpDisplay.addHelp(startup_pin_2, "startup_pin_d3");
		
		password.setTextFormatter(new PasswordTextFormatter());
		password.textProperty().addListener((observable, oldValue, newValue) -> {
			try {
				if (section == null)
					return;

				// Any edit removes the red "password set" hint, since the field now holds a newly
				// typed value.
				password.setPromptText("");

				// Clearing the field, including when password_on is toggled, stores an empty
				// password instead of a hash.
				if (newValue.isEmpty()) {
					section.setValue("radio_password", "");
					return;
				}

				byte[] bytesOfMessage;
				bytesOfMessage = newValue.getBytes(StandardCharsets.UTF_8);
				if (messageDigest == null)
					messageDigest = MessageDigest.getInstance("MD5");
				else
					messageDigest.reset();
				byte[] digestBytes = messageDigest.digest(bytesOfMessage);
				// Signum 1 makes the digest a non-negative number even when its first byte has the
				// high bit set. Leading zero bytes are lost, so a digest starting with byte 0x0A
				// prints as 31 hex digits and the loop restores the zero.
				BigInteger bigInt = new BigInteger(1, digestBytes);
				// left-pad the hex digest to 32 characters
				String hashtext = bigInt.toString(16);
				while (hashtext.length() < 32)
					hashtext = "0" + hashtext;
				hashtext = hashtext.toUpperCase();
				section.setValue("radio_password", hashtext);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

		});
		
		// The prompt is the only sign that a password is already stored, because only its hash is
		// kept.
		password.setStyle("-fx-prompt-text-fill: red");
		password.setPromptText(bundle.getString("password_set"));		
		
		// Each PIN digit is limited to 1–16 and starts at 1; value listeners store digit changes,
		// including programmatic ones, as integers.
		startup_pin_0.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 16, 1));
		startup_pin_1.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 16, 1));
		startup_pin_2.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 16, 1));
		startup_pin_0.valueProperty().addListener((obs, oldValue, newValue) -> {
			section.setValue("startup_pin_d1", newValue.intValue());
		});
		startup_pin_1.valueProperty().addListener((obs, oldValue, newValue) -> {
			section.setValue("startup_pin_d2", newValue.intValue());
		});
		startup_pin_2.valueProperty().addListener((obs, oldValue, newValue) -> {
			section.setValue("startup_pin_d3", newValue.intValue());
		});
	}
	
	public void setConfiguration(DocumentsStorage storage) {

		// A null storage detaches the controller so later edits are not written anywhere.
		if (null == storage) {
			section = null;
			return;
		}

		Set<Document> sections = storage.getDocuments("main_sets");
		if (sections.isEmpty()) {
			// With no "main_sets" document yet, a new one is created and saved immediately so
			// edits have a target.
			section = ConfigurationUtils.newMainSettingsConfigurationSection(storage);
			storage.saveDocument(section);
		} else
			section = (Document) sections.toArray()[0];

		String value = section.getValue("silence_mode");
		// Only the exact string "1" checks a box; missing or other values leave it unchecked.
		silence_mode.setSelected(value != null && value.equals("1"));

		value = section.getValue("start_sound");
		start_sound.setSelected(value != null && value.equals("1"));

		value = section.getValue("call_end_sound");
		call_end_sound.setSelected(value != null && value.equals("1"));

		value = section.getValue("chan_alert");
		chan_alert.setSelected(value != null && value.equals("1"));

		value = section.getValue("batt_save");
		batt_save.setSelected(value != null && value.equals("1"));

		station_name.setText(section.getValue("station_name"));
		
		// The password flag is stored as "true"/"false", unlike the "1"/"0" flags used elsewhere.
		String pwd_set = section.getValueString("radio_password_set", "false");
		password_on.setSelected(pwd_set.contentEquals("true"));
		
		if (password_on.isSelected()) {
			password.setPromptText(bundle.getString("password_set"));
			password.setDisable(false);
		}
		else {
			password.setPromptText("");
			password.setText("");
			password.setDisable(true);
		}
		
		String pin_set = section.getValueString("startup_pin_set", "0");
		startup_pin_on.setSelected(pin_set.contentEquals("1"));
		
		// When the PIN is off, the digits are forced back to 1 both in the spinners and in the
		// document.
		if (!startup_pin_on.isSelected()) {
			startup_pin_0.getValueFactory().setValue(1);
			startup_pin_1.getValueFactory().setValue(1);
			startup_pin_2.getValueFactory().setValue(1);
			section.setValue("startup_pin_d1", "1");
			section.setValue("startup_pin_d2", "1");
			section.setValue("startup_pin_d3", "1");
		}
		else {
			// -1 marks a missing digit so it fails the 1–16 range check below.
			int d1 = section.getValueInt("startup_pin_d1", -1);
			int d2 = section.getValueInt("startup_pin_d2", -1);
			int d3 = section.getValueInt("startup_pin_d3", -1);
			
			boolean pinInvalid = d1 < 1 || d1 > 16;
			if (d2 < 1 || d2 > 16)
				pinInvalid = true;
			if (d3 < 1 || d3 > 16)
				pinInvalid = true;
			// One bad digit disables the whole PIN. For example, stored digits 3, missing, 5 give
			// d2 = -1, so all three reset to 1 and startup_pin_set becomes "0".
			if (pinInvalid) {
				startup_pin_0.getValueFactory().setValue(1);
				startup_pin_1.getValueFactory().setValue(1);
				startup_pin_2.getValueFactory().setValue(1);
				startup_pin_on.setSelected(false);
				section.setValue("startup_pin_set", "0");
				section.setValue("startup_pin_d1", "1");
				section.setValue("startup_pin_d2", "1");
				section.setValue("startup_pin_d3", "1");				
			}
			else {
				startup_pin_0.getValueFactory().setValue(d1);
				startup_pin_1.getValueFactory().setValue(d2);
				startup_pin_2.getValueFactory().setValue(d3);				
			}
		}
		
		// Spinners are editable only while the PIN checkbox ends up selected, including after an
		// invalid PIN was turned off above.
		startup_pin_0.setDisable(!startup_pin_on.isSelected());
		startup_pin_1.setDisable(!startup_pin_on.isSelected());
		startup_pin_2.setDisable(!startup_pin_on.isSelected());
	}
	
	@FXML
	public void onChangeAction(ActionEvent event) {
	
		// Dispatches on which control raised the event by identity comparison; an unrecognised
		// source changes nothing.
		Object src = event.getSource();
		
		if (section == null)
			return;
		
		if (src == silence_mode) 
			section.setValue("silence_mode", silence_mode.isSelected()?"1":"0");
		else if (src == start_sound)
			section.setValue("start_sound", start_sound.isSelected()?"1":"0");
		else if (src == call_end_sound)
			section.setValue("call_end_sound", call_end_sound.isSelected()?"1":"0");
		else if (src == batt_save)
			section.setValue("batt_save", batt_save.isSelected()?"1":"0");
		else if (src == chan_alert)
			section.setValue("chan_alert", chan_alert.isSelected()?"1":"0");
		else if (src == password_on) {
			password.setPromptText("");
			// Clearing the text fires the password listener, which stores an empty password, so
			// toggling either way discards the old hash.
			password.setText("");
			password.setDisable(!password_on.isSelected());
			section.setValue("radio_password_set", password_on.isSelected()?"true":"false");
		}
		else if (src == startup_pin_on) {
			startup_pin_0.setDisable(!startup_pin_on.isSelected());
			startup_pin_1.setDisable(!startup_pin_on.isSelected());
			startup_pin_2.setDisable(!startup_pin_on.isSelected());
			section.setValue("startup_pin_set", startup_pin_on.isSelected()?"1":"0");
			
			// Resetting the spinners fires their listeners, which write 1 for each digit into the
			// document.
			if (!startup_pin_on.isSelected()) {
				startup_pin_0.getValueFactory().setValue(1);
				startup_pin_1.getValueFactory().setValue(1);
				startup_pin_2.getValueFactory().setValue(1);				
			}
		}
	}
	
}
