/*
 * Lets the user choose microphone and speaker levels for the a_ and d_ paths and keeps them in an
 * "audio_setts" configuration document. initialize fills the combo boxes and selects 0 dB.
 * setConfiguration then finds or creates the document and loads the stored levels. onChangeAction
 * writes each new choice back. Stored values are the list index plus one, so getLevel and
 * saveLevel convert in opposite directions.
 */
package arg.radio.a73.gui;

import gen.configurations.ConfigurationUtils;
import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.radio.HelpDisplay;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;

public class AudioSettingsPaneController extends Observable implements Initializable {
    @FXML
    private ComboBox<String> a_mic_level;
    @FXML
    private ComboBox<String> d_mic_level;
    @FXML
    private ComboBox<String> a_spk_level;
    @FXML
    private ComboBox<String> d_spk_level;
    /**
     * Document being edited; it is null until setConfiguration receives a storage, and
     * onChangeAction writes nothing while it is null.
     */
    private Document cs = null;

    @Override
    public void initialize(URL arg0, ResourceBundle rb) {
        // Both mic boxes share this five-entry list from -9 to +3 dB, where index 3 is 0 dB.
        ObservableList<String> d_list = FXCollections.observableArrayList();
        d_list.add(rb.getString("m9_dB"));
        d_list.add(rb.getString("m6_dB"));
        d_list.add(rb.getString("m3_dB"));
        d_list.add(rb.getString("0_dB"));
        d_list.add(rb.getString("p3_dB"));
        a_mic_level.setItems(d_list);
        a_mic_level.getSelectionModel().select(3);

        d_mic_level.setItems(d_list);
        d_mic_level.getSelectionModel().select(3);

        // A fresh seven-entry list for the speaker boxes; its indexes match the mic list up to +3
        // dB.
        d_list = FXCollections.observableArrayList();
        d_list.add(rb.getString("m9_dB"));
        d_list.add(rb.getString("m6_dB"));
        d_list.add(rb.getString("m3_dB"));
        d_list.add(rb.getString("0_dB"));
        d_list.add(rb.getString("p3_dB"));
        d_list.add(rb.getString("p6_dB"));
        d_list.add(rb.getString("p9_dB"));

        a_spk_level.setItems(d_list);
        a_spk_level.getSelectionModel().select(3);
        // Because this box is disabled, setConfiguration does not load its stored level.
        a_spk_level.setDisable(true);

        d_spk_level.setItems(d_list);
        d_spk_level.getSelectionModel().select(3);
    }

    /**
     * Turns a stored level into a list index. A missing key defaults to 4, giving index 3 (0 dB),
     * and a stored 0 also maps to index 3; stored 1 gives index 0 (-9 dB).
     */
    private int getLevel(Document cs, String key) {
        int l = cs.getValueInt(key, 4);
        if (l == 0) {
            return 3;
        }
        return l - 1;
    }

    private void saveLevel(Document cs, String key, ComboBox<String> cb) {
        // Saves the index plus one, the inverse of getLevel: choosing +3 dB (index 4) stores "5".
        int idx = cb.getSelectionModel().getSelectedIndex() + 1;
        cs.setValue(key, Integer.toString(idx));
    }

    public void setConfiguration(DocumentsStorage c) {
        if (null == c) {
            cs = null;
            return;
        }
        // Only the first document in the set is used; if there is none, a new one is created and
        // saved first.
        Set<Document> sections = c.getDocuments("audio_setts");
        if (sections.isEmpty()) {
            cs = ConfigurationUtils.newAudioSettingsConfigurationSection(c);
            c.saveDocument(cs);
        } else {
            cs = (Document) sections.toArray()[0];
        }

        a_mic_level.getSelectionModel().select(getLevel(cs, "a_mic_level"));
        d_mic_level.getSelectionModel().select(getLevel(cs, "d_mic_level"));
        if (!a_spk_level.isDisabled()) {
            a_spk_level.getSelectionModel().select(getLevel(cs, "a_spk_level"));
        }
        d_spk_level.getSelectionModel().select(getLevel(cs, "d_spk_level"));

        HelpDisplay.addHelp(d_spk_level, "spk_level");
        HelpDisplay.addHelp(d_mic_level, "mic_level");
        HelpDisplay.addHelp(a_mic_level, "mic_level");
    }
    
    @FXML
    public void onChangeAction(ActionEvent event) {
        Object src = event.getSource();

        if (cs == null) {
            return;
        }
        if (src == a_mic_level) {
            saveLevel(cs, "a_mic_level", a_mic_level);
        } else if (src == d_mic_level) {
            saveLevel(cs, "d_mic_level", d_mic_level);
        } else if (src == a_spk_level) {
            saveLevel(cs, "a_spk_level", a_spk_level);
        } else if (src == d_spk_level) {
            saveLevel(cs, "d_spk_level", d_spk_level);
        }
    }
}
