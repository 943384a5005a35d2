/*
 * Reuses the bank key table for the main enc_key list and adds a length combo box with add and
 * remove actions. Each action changes the storage first and then calls setConfiguration to read
 * the list again, so the table follows the storage. A main key and its per-bank additional copies
 * are created together and deleted together, matched by key_id.
 */
package arg.radio.a73.gui;

import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.configurations.documents.AdditionalEncryptionKey;
import gen.configurations.documents.EncryptionKey;
import gen.gui.utils.RadioGUIUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;

/**
 * Список ключей шифрования: добавление ключа выбранной длины, удаление, редактирование значения.
 */
public class EncKeysListPaneController extends EncKeysAdditionalListPaneController {
    @FXML
    private ComboBox<String> key_len;

    @Override
    public void initialize(URL location, ResourceBundle rb) {
        super.initialize(location, rb);
        // Index 1 makes "32" the default length for new keys.
        key_len.setItems(FXCollections.observableArrayList("10", "32", "64"));
        key_len.getSelectionModel().select(1);
    }

    /**
     * Shows every enc_key document, with no bank filter, then updates the key id list from the
     * same storage.
     */
    public void setConfiguration(DocumentsStorage c) {
        storage = c;
        show(c.getDocuments("enc_key"));
        RadioGUIUtils.updateKeyIDList(c);
    }

    @FXML
    public void onAdd(ActionEvent event) {
        if (null == storage)
            return;
        // The chosen length is parsed from the combo text; when EncryptionKey returns null,
        // nothing is saved or shown again.
        EncryptionKey key = EncryptionKey.newConfigurationSection(storage, Integer.parseInt(key_len.getValue()));
        if (null == key)
            return;
        storage.saveDocument(key);
        // ключ появляется во всех используемых банках
        AdditionalEncryptionKey.addAdditionalEncryptionKeys(storage, key);
        setConfiguration(storage);
    }

    @FXML
    public void onRemove(ActionEvent event) {
        Document sel = keys_table.getSelectionModel().getSelectedItem();
        if (null == storage || null == sel)
            return;
        storage.removeDocument(sel);
        // Every additional key with the same key_id is removed as well; the loop runs over the set
        // returned by getDocuments, while removeDocument works on the storage.
        for (Document k : storage.getDocuments("additional_enc_key")) {
            if (sel.getValue("key_id").equals(k.getValue("key_id")))
                storage.removeDocument(k);
        }
        setConfiguration(storage);
    }
}
