/*
 * Shows the encryption keys of one bank in a three-column table (key_id, key_len, key_v) and lets
 * the value of the selected key be typed into the text field. Selecting a row reloads the field
 * and installs a hex formatter sized to that key's length. The typed text is written back to the
 * selected document only when its length equals key_len exactly. setConfiguration, or show, fills
 * the table and relies on the columns and listeners that initialize has already set up.
 */
package arg.radio.a73.gui;

import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.gui.utils.HEXLengthLimitTextFormatter;

import java.net.URL;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

/**
 * Ключи шифрования банка: таблица (номер, длина, значение), значение выбранного ключа редактируется.
 */
public class EncKeysAdditionalListPaneController implements Initializable {
    @FXML
    protected TableView<Document> keys_table;
    @FXML
    private TableColumn<Document, String> col_id;
    @FXML
    private TableColumn<Document, String> col_len;
    @FXML
    private TableColumn<Document, String> col_value;
    @FXML
    private TextField key_value;

    /**
     * Null until setConfiguration runs; the subclass's add and remove actions do nothing while it
     * is null.
     */
    protected DocumentsStorage storage = null;

    @Override
    public void initialize(URL location, ResourceBundle rb) {
        col_id.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getValue("key_id")));
        col_len.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getValue("key_len")));
        col_value.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getValue("key_v")));

        // The old formatter is dropped and a new one is built for the new row, so the length limit
        // always matches the selected key; with no selection the field stays empty and has no
        // formatter.
        keys_table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            key_value.setTextFormatter(null);
            // ключ, прочитанный из радиостанции, скрыт (****): поле пустое, введённый ключ его заменит
            key_value.setText(null == newValue || newValue.getValue("key_v").contains("*") ? "" : newValue.getValue("key_v"));
            // A missing or non-numeric key_len is passed to the formatter as 0.
            if (null != newValue)
                key_value.setTextFormatter(new HEXLengthLimitTextFormatter(newValue.getValueInt("key_len", 0)));
        });
        // полностью введённое значение переносится в ключ
        key_value.textProperty().addListener((observable, oldValue, newValue) -> {
            // The default -1 never equals a text length, so a key without a numeric key_len is
            // never changed; partial input, such as 5 of 10 digits, leaves key_v untouched.
            Document sel = keys_table.getSelectionModel().getSelectedItem();
            if (null == sel || newValue.length() != sel.getValueInt("key_len", -1))
                return;
            // The table cells hold SimpleStringProperty snapshots that do not observe the
            // document, so refresh is needed to show the new upper-case value.
            sel.setValue("key_v", newValue.toUpperCase());
            keys_table.refresh();
        });
    }

    protected void show(Collection<Document> keys) {
        keys_table.setItems(FXCollections.observableArrayList(keys));
    }

    /**
     * Keeps only the additional_enc_key documents whose bank equals the argument; a missing or
     * non-numeric bank reads as -1 and is dropped, and removeIf edits the set returned by
     * getDocuments.
     */
    public void setConfiguration(DocumentsStorage c, int bank) {
        storage = c;
        Set<Document> keys = c.getDocuments("additional_enc_key");
        keys.removeIf(k -> k.getValueInt("bank", -1) != bank);
        show(keys);
    }
}
