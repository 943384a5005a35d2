/*
 * Binds the network access pane to a single "net_access_sets" document in the storage. The pane
 * creates that document if it is missing. Each text field copies its new text into the document
 * under its key as soon as the text changes. The DHCP choice is written only through the action
 * handler, as the selected index. setConfiguration must be called before any field is edited,
 * because the text listeners write into the document without checking for null.
 */
package gen.radio.dr25.gui;

import gen.configurations.ConfigurationUtils;
import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.gui.utils.IPAddressTextFormatter;
import gen.gui.utils.LengthLimitTextFormatter;
import gen.radio.HelpDisplay;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

/**
 * FXML Controller class
 *
 */
public class AccessSettingsPaneController extends Observable implements Initializable {

    @FXML private TextField ip_address;
	@FXML private TextField  gateway;
	@FXML private TextField  mask;
	@FXML private ComboBox<String> dhcp;
	@FXML private TextField  login;
	@FXML private TextField  password;
	@FXML private TextField  dev_name;

	
	/**
	 * Document currently being edited; null until setConfiguration receives a storage, and after
	 * it receives null.
	 */
	private Document cs = null;
	
	// set formatters, help and listeners
    @Override
    public void initialize(URL url, ResourceBundle rb) {
		//ip-address
        ip_address.setTextFormatter(new IPAddressTextFormatter());
        HelpDisplay.addHelp(ip_address, "help.ip_address");
		//gateway
        gateway.setTextFormatter(new IPAddressTextFormatter());
        HelpDisplay.addHelp(gateway, "help.gateway");
		//mask
        mask.setTextFormatter(new IPAddressTextFormatter());
        HelpDisplay.addHelp(mask, "help.mask");
		//dhcp
        dhcp.setItems(FXCollections.observableArrayList(rb.getString("off"), rb.getString("on")));
		HelpDisplay.addHelp(dhcp, "help.dhcp");
		//login
        login.setTextFormatter(new LengthLimitTextFormatter(16));
        HelpDisplay.addHelp(login, "help.login");
		//passw
        password.setTextFormatter(new LengthLimitTextFormatter(16));
        HelpDisplay.addHelp(password, "help.password");
		//dev_name 
        dev_name.setTextFormatter(new LengthLimitTextFormatter(32));
        HelpDisplay.addHelp(dev_name, "help.dev_name");

		// add listeners
		ip_address.textProperty().addListener((observable, oldValue, newValue) -> {
			// store value
			cs.setValue("ip_address", newValue);
		});
		gateway.textProperty().addListener((observable, oldValue, newValue) -> {
			// store value
			cs.setValue("gw_address", newValue);
		});
		mask.textProperty().addListener((observable, oldValue, newValue) -> {
			// store value
			cs.setValue("new_mask", newValue);
		});
		login.textProperty().addListener((observable, oldValue, newValue) -> {
			// store value
			cs.setValue("login", newValue);
		});
		password.textProperty().addListener((observable, oldValue, newValue) -> {
			// store value
			cs.setValue("password", newValue);
		});
		dev_name.textProperty().addListener((observable, oldValue, newValue) -> {
			// store value
			cs.setValue("dev_name", newValue);
		});
    }    
	
	/**
	 * Assigning cs before the setText calls matters: each setText that changes the text fires the
	 * listeners installed in initialize, so the shown values, defaults included, are written back
	 * into the document. If several documents exist, whichever the set iterates first is used. A
	 * missing dhcp value selects index 0, the "off" item.
	 */
	public void setConfiguration(DocumentsStorage c)
	{
		if ( null == c)  {
			cs = null;
			return;
		}
        Set<Document>  sections = c.getDocuments("net_access_sets");
        if ( sections.isEmpty()) {
            cs = ConfigurationUtils.newNetAccessSettingsConfigurationSection(c);
            c.saveDocument(cs);
        } else
            cs = (Document)sections.toArray()[0];
		
        // set values
        dhcp.getSelectionModel().select(cs.getValueInt("dhcp", 0));
		ip_address.setText(cs.getValueString("ip_address", "10.100.100.200"));
		gateway.setText(cs.getValueString("gw_address", "10.100.100.1"));
		mask.setText(cs.getValueString("new_mask", "255.255.255.0"));
		login.setText(cs.getValueString("login", "roip"));
		password.setText(cs.getValueString("password", "admin"));
		dev_name.setText(cs.getValueString("dev_name", "ЦРР-25"));
	}

	/**
	 * Returns the selected index as text, for example "1" when "on" is chosen, or "-1" when
	 * nothing is selected.
	 */
	private String getStringFromCB(ComboBox<String> cb)
	{
		int idx = cb.getSelectionModel().getSelectedIndex();
		return Integer.toString(idx);
	}

    /**
     * Events that arrive before a document is set are ignored, and only the DHCP combo box is
     * handled here.
     */
    @FXML
    public void onChangeAction(ActionEvent event) {
        Object src = event.getSource();
        if  (cs == null)
            return;

        if ( src == dhcp ) cs.setValue("dhcp", getStringFromCB(dhcp));
    }
}
