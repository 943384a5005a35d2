/*
 * Edits the programmable-button, VOX, PTT and call-tone settings held in a "btns_sets"
 * configuration document. initialize fills each control from the resource bundle or fixed numbers
 * and attaches help and listeners. setConfiguration must run next: it finds or creates the
 * document, clamps out-of-range stored values and selects them. Combo box changes are saved
 * through onChangeAction. The text field and spinner save through their own listeners. Observers
 * are notified only when the long-press duration text changes.
 */
package arg.radio.a73.gui;

import gen.configurations.ConfigurationUtils;
import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.gui.utils.ValueLimitTextFormatter;
import gen.radio.HelpDisplay;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;

public class ButtonsPaneController extends Observable implements Initializable {
    @FXML
    private ComboBox<String> btn1_short_press;
    @FXML
    private ComboBox<String> btn1_long_press;
    @FXML
    private ComboBox<String> btn2_short_press;
    @FXML
    private ComboBox<String> btn2_long_press;
    @FXML
    private ComboBox<String> vox_mode;
    @FXML
    private ComboBox<String> ptt_button_mode;
    @FXML
    private TextField long_press_duration;
    @FXML
    private ComboBox<String> calltone_level;
    @FXML
    private Spinner<Integer> calltone_duration;

    /**
     * Document being edited; null until setConfiguration gets a storage, and onChangeAction and
     * the spinner listener skip writing while it is null.
     */
    private Document cs = null;
    
    /**
     * Maps a button list position to the function code that is stored.
     */
    private int [] functionIds;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        ObservableList<String> d_list = FXCollections.observableArrayList();
        d_list.add(rb.getString("off"));
        d_list.add(rb.getString("buttons_func_scan"));
        d_list.add(rb.getString("buttons_func_tone1"));
        d_list.add(rb.getString("buttons_func_tone2"));
        d_list.add(rb.getString("buttons_func_high_pow"));
        d_list.add(rb.getString("buttons_func_alarm_in_air"));
        d_list.add(rb.getString("buttons_func_alarm_in_sp"));
        d_list.add(rb.getString("buttons_func_unsql"));
        d_list.add(rb.getString("buttons_func_zone_sw"));
        d_list.add(rb.getString("buttons_func_batt_ch"));
        d_list.add(rb.getString("buttons_func_tone3"));
        d_list.add(rb.getString("buttons_func_tone4"));
        d_list.add(rb.getString("buttons_encryption_bank"));
        d_list.add(rb.getString("rmo_talk_around"));
        
        // Filled as identity, so position 5 stores code 5; each list entry needs a slot here.
        functionIds = new int [d_list.size()];
        for (int i = 0; i < functionIds.length; i ++) {
            functionIds [i] = i;
        }

        // All four button boxes share this fourteen-entry function list.
        btn1_short_press.setItems(d_list);
        HelpDisplay.addHelp(btn1_short_press, "help.btn_short_press");

        btn1_long_press.setItems(d_list);
        HelpDisplay.addHelp(btn1_long_press, "help.btn_long_press");

        btn2_short_press.setItems(d_list);
        HelpDisplay.addHelp(btn2_short_press, "help.btn_short_press");

        btn2_long_press.setItems(d_list);
        HelpDisplay.addHelp(btn2_long_press, "help.btn_long_press");

        // Copies every text change into the document and notifies observers. setConfiguration
        // assigns cs before it calls setText, so the listener has a document when that call fires
        // it.
        long_press_duration.textProperty().addListener(
                (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                    cs.setValue("long_press_duration", newValue);
                    setChanged();
                    notifyObservers();
                }
        );
        HelpDisplay.addHelp(long_press_duration, "help.btn_long_press_dur");
        long_press_duration.setTextFormatter(new ValueLimitTextFormatter(6000));

        // Index 0 is "off" and 1 to 16 follow, so the selected index equals the stored VOX
        // threshold.
        d_list = FXCollections.observableArrayList();
        d_list.add(rb.getString("off"));
        d_list.add("1");
        d_list.add("2");
        d_list.add("3");
        d_list.add("4");
        d_list.add("5");
        d_list.add("6");
        d_list.add("7");
        d_list.add("8");
        d_list.add("9");
        d_list.add("10");
        d_list.add("11");
        d_list.add("12");
        d_list.add("13");
        d_list.add("14");
        d_list.add("15");
        d_list.add("16");

        vox_mode.setItems(d_list);
        vox_mode.getSelectionModel().select(0);
        HelpDisplay.addHelp(vox_mode, "help.btn_vox_mode");

        // Four PTT modes, stored as their index 0 to 3.
        d_list = FXCollections.observableArrayList();
        d_list.add(rb.getString("off"));
        d_list.add(rb.getString("ptt_main"));
        d_list.add(rb.getString("ptt_ext"));
        d_list.add(rb.getString("on"));
        ptt_button_mode.setItems(d_list);
        ptt_button_mode.getSelectionModel().select(0);
        HelpDisplay.addHelp(ptt_button_mode, "help.btn_ptt_mode");

        // Call-tone levels 1 to 10, stored as hundreds; index 1 ("2") is the default.
        d_list = FXCollections.observableArrayList();
        d_list.add("1");
        d_list.add("2");
        d_list.add("3");
        d_list.add("4");
        d_list.add("5");
        d_list.add("6");
        d_list.add("7");
        d_list.add("8");
        d_list.add("9");
        d_list.add("10");

        calltone_level.setItems(d_list);
        calltone_level.getSelectionModel().select(1);
        HelpDisplay.addHelp(calltone_level, "help.calltone_level");

        // Spinner limited to 1 to 5, starting at 1.
        SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 5, 1);
        calltone_duration.setValueFactory(valueFactory);
        // Saves each value change, including the one setConfiguration makes when loading, so the
        // spinner is saved even without onChangeAction.
        calltone_duration.valueProperty().addListener(
                (obs, oldValue, newValue) -> {
                    if (cs != null) {
                        cs.setValue("calltone_duration", (int) newValue);
                    }
                });
        HelpDisplay.addHelp(calltone_duration, "help.calltone_duration");
    }

    private String getSelectedIndex(ComboBox<String> cb) {
        int idx = cb.getSelectionModel().getSelectedIndex();
        return (Integer.toString(idx));
    }
    
    /**
     * An index past the end of the table falls back to code 0, the "off" entry.
     */
    private String getFunctionId(ComboBox<String> cb) {
        int idx = cb.getSelectionModel().getSelectedIndex();
        return (Integer.toString(idx < functionIds.length ? functionIds[idx] : 0));
    }

    public void setConfiguration(DocumentsStorage c) {
        if (null == c) {
            cs = null;
            return;
        }
        // Only the first document is used; if none exists, one is created and saved.
        Set<Document> sections = c.getDocuments("btns_sets");
        if (sections.isEmpty()) {
            cs = ConfigurationUtils.newButtonsSettingsConfigurationSection(c);
            c.saveDocument(cs);
        } else {
            cs = (Document) sections.toArray()[0];
        }

        // Stored button codes are used directly as list indexes, which works because functionIds
        // is the identity.
        btn1_short_press.getSelectionModel().select(cs.getValueInt("btn1_short", 0));
        btn1_long_press.getSelectionModel().select(cs.getValueInt("btn1_long", 0));
        btn2_short_press.getSelectionModel().select(cs.getValueInt("btn2_short", 0));
        btn2_long_press.getSelectionModel().select(cs.getValueInt("btn2_long", 0));
        long_press_duration.setText(cs.getValue("long_press_duration"));
        // A threshold above 16 has no list entry, so it is reset to 0 and written back; for
        // example, 20 becomes 0.
        int i_vox_mode = cs.getValueInt("mic_vox_threshold", 0);
        if (i_vox_mode > 16) {
            i_vox_mode = 0;
            cs.setValue("mic_vox_threshold", Integer.toString(i_vox_mode));
        }
        vox_mode.getSelectionModel().select(i_vox_mode);
        // Defaults to 3; any larger value is clamped to 3 and saved.
        int i_ptt_button_mode = cs.getValueInt("ptt_btn_settings", 3);
        if (i_ptt_button_mode > 3) {
            i_ptt_button_mode = 3;
            cs.setValue("ptt_btn_settings", Integer.toString(i_ptt_button_mode));
        }
        ptt_button_mode.getSelectionModel().select(i_ptt_button_mode);
        // Stored in hundreds: 200 becomes 2 and selects index 1 ("2"). A stored 0 is treated as
        // 200, and 250 truncates to 2.
        int lvl = cs.getValueInt("calltone_level", 200);
        if (lvl == 0) {
            lvl = 200;
        }
        lvl /= 100;
        calltone_level.getSelectionModel().select(lvl - 1);

        // Defaults to 2; a stored 0 becomes 1, the spinner minimum.
        int dur = cs.getValueInt("calltone_duration", 2);
        if (dur == 0) {
            dur = 1;
        }
        calltone_duration.getValueFactory().setValue(dur);
    }

    @FXML
    public void onChangeAction(ActionEvent event) {
        Object src = event.getSource();

        if (cs == null) {
            return;
        }
        if (src == btn1_short_press) {
            cs.setValue("btn1_short", getFunctionId(btn1_short_press));
        } else if (src == btn1_long_press) {
            cs.setValue("btn1_long", getFunctionId(btn1_long_press));
        } else if (src == btn2_short_press) {
            cs.setValue("btn2_short", getFunctionId(btn2_short_press));
        } else if (src == btn2_long_press) {
            cs.setValue("btn2_long", getFunctionId(btn2_long_press));
        } else if (src == vox_mode) {
            cs.setValue("mic_vox_threshold", getSelectedIndex(vox_mode));
        } else if (src == ptt_button_mode) {
            cs.setValue("ptt_btn_settings", getSelectedIndex(ptt_button_mode));
        } else if (src == calltone_level) {
            // Inverse of the load: index 4 ("5") is stored as 500.
            cs.setValue("calltone_level", 
                    (calltone_level.getSelectionModel().getSelectedIndex() + 1) * 100);
        } else if (src == calltone_duration) {
            cs.setValue("calltone_duration", calltone_duration.getValue().intValue());
        }
    }
}
