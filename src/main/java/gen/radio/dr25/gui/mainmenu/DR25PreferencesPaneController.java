/*
 * Connects a preferences pane's fields to settings stored through App. initialize fills each field
 * from a stored value or a default and installs input formatters. It also adds focus listeners
 * that save a field's text when focus leaves, but only if the text passes a check. The FXML-bound
 * action handlers save the current text or selected index with no check. Theme and language are
 * stored as the selected index in string form and read back with App.getInt, so the order in which
 * initialize adds items fixes what each stored number means.
 */
package gen.radio.dr25.gui.mainmenu;

import gen.gui.utils.IPAddressTextFormatter;
import gen.gui.utils.LengthLimitTextFormatter;
import gen.prefs.App;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class DR25PreferencesPaneController implements Initializable {

	/**
	 * One cap for both the formatters and the save-time checks, so the two limits cannot drift
	 * apart.
	 */
	public static final int USER_NAME_PWD_MAX_LENGTH  = 32;  
	
	@FXML
	private TextField ip_address;
	@FXML
	private TextField user_name;
	@FXML
	private TextField user_pwd;
	@FXML
	private ComboBox<String> themeSelector;
	@FXML
	private ComboBox<String> langSelector;

	private static final String regex = "\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b" ;

	@FXML
	private void onIpChanged(ActionEvent event) {
		// Unlike the focus listener, this path saves without the regex check.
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

	@FXML
	private void onThemeSelected(ActionEvent event) {
		// With nothing selected the index is -1, and "-1" is what gets stored.
		App.put("theme", Integer.toString(themeSelector.getSelectionModel().getSelectedIndex()));
	}

	@FXML
	private void onLangSelected(ActionEvent event) {
		App.put("lang", Integer.toString(langSelector.getSelectionModel().getSelectedIndex()));
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		ip_address.setText(App.get("con_address", "10.100.100.100"));
		ip_address.setTextFormatter(new IPAddressTextFormatter());
		// The listener runs on every focus change, and newPropertyValue false means focus was
		// lost, so only leaving the field can save.
		ip_address.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue) -> {
			final String str = ip_address.getText();
			if(!newPropertyValue && str.matches(regex)) {
				App.put("con_address", str);
			}
		});

		user_name.setText(App.get("con_login", "admin"));
		user_name.setTextFormatter(new LengthLimitTextFormatter(USER_NAME_PWD_MAX_LENGTH));
		user_name.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue) -> {
			final String str = user_name.getText();
			// The cap is checked again at save time, so text longer than 32 characters is not
			// stored.
			if(!newPropertyValue && str.length() <= USER_NAME_PWD_MAX_LENGTH ) {
				App.put("con_login", str);
			}
		});
				
		user_pwd.setText(App.get("con_password", "admin"));
		user_pwd.setTextFormatter(new LengthLimitTextFormatter(USER_NAME_PWD_MAX_LENGTH));
		user_pwd.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue) -> {
			final String str = user_pwd.getText();
			if(!newPropertyValue && str.length() <= USER_NAME_PWD_MAX_LENGTH ) {
				App.put("con_password", str);
			}
		});
				
		ObservableList<String> d_list = FXCollections.observableArrayList();
		
		// Order sets the index: 0 is the white theme and 1 is dark, matching the number
		// onThemeSelected stores.
		d_list.add(rb.getString("key.theme_white"));
		d_list.add(rb.getString("key.theme_dark"));
	
		themeSelector.setItems(d_list);
		themeSelector.getSelectionModel().select(App.getInt("theme", 0));

		// A fresh list is needed so the theme and language boxes do not share, and overwrite, one
		// item list.
		d_list = FXCollections.observableArrayList();
		// Index 0 is Russian and 1 is English, the numbers stored under "lang".
		d_list.add(rb.getString("key.lang_ru"));
		d_list.add(rb.getString("key.lang_eng"));
	
		langSelector.setItems(d_list);
		langSelector.getSelectionModel().select(App.getInt("lang", 0));
	}

}
