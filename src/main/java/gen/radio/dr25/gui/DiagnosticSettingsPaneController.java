/*
 * Binds the diagnostic server address and port fields to a configuration Document held in a
 * DocumentsStorage. initialize sets up formatters, help keys and text listeners. setConfiguration
 * then picks or creates the document and loads its values into the fields. Each listener writes
 * every text change straight into the shared cs field, so cs must be set before the user edits.
 */
package gen.radio.dr25.gui;

import gen.configurations.ConfigurationUtils;
import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.gui.utils.IPAddressTextFormatter;
import gen.gui.utils.ValueLimitTextFormatter;
import gen.radio.HelpDisplay;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;

import belrivio.PRINT;

public class DiagnosticSettingsPaneController extends Observable implements Initializable
{
    @FXML private TextField diag_server_addr;
    @FXML private TextField diag_server_port;
    
    /**
     * Read by both listeners; it is null until setConfiguration receives a context, and null again
     * after a null context.
     */
    private Document cs = null;
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        diag_server_addr.setTextFormatter(new IPAddressTextFormatter());        
        HelpDisplay.addHelp(diag_server_addr, "help.diag_server_addr");
        
        diag_server_port.setTextFormatter(new ValueLimitTextFormatter(65535));
        HelpDisplay.addHelp(diag_server_port, "help.diag_server_port");

        diag_server_addr.textProperty().addListener((observable, oldValue, newValue) ->
        {
            this.cs.setValue("diag_server_address", newValue);
        });
        
        diag_server_port.textProperty().addListener((observable, oldValue, newValue) ->
        {
            this.cs.setValue("diag_server_port", newValue);
        });
    }

    public void setConfiguration(DocumentsStorage context) {
        if (null == context) {
            this.cs = null;
            return;
        }

        Set<Document> sections = context.getDocuments("net_access_sets");
        // With no existing section, a default one is created and saved, so later calls find it
        // instead of creating another.
        if (sections.isEmpty()) {
            PRINT.LN("New DMR WDT section");
            this.cs = ConfigurationUtils.newNetAccessSettingsConfigurationSection(context);
            context.saveDocument(this.cs);
        } else {
            // With several sections, the Set's iteration order decides which one is used.
            this.cs = (Document) sections.toArray()[0];
        }

        // cs is assigned first because setText fires the listeners, which write the loaded text
        // back into cs; a missing key loads as "0".
        diag_server_addr.setText(this.cs.getValueString("diag_server_address", "0"));
        diag_server_port.setText(this.cs.getValueString("diag_server_port", "0"));
    }
}
