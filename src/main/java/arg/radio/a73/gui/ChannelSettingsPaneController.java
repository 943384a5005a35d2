/*
 * Edits one radio channel on a JavaFX pane by mapping each named value of a channel document to a
 * control through a small string adapter per control. setChannelSettings pushes a Channel's values
 * into the controls, and updateChannelConfigurationSection reads them back into that same Channel
 * object. Each adapter fixes how the document's string form maps to the control, whether as a list
 * index, a contact or list ID, a key-ID offset or plain text. A listener on the mode selector
 * enables or disables groups of controls. Every text, value or spinner change notifies the
 * Observable's observers.
 */
package arg.radio.a73.gui;

import gen.configurations.Document;
import gen.configurations.documents.Channel;
import gen.gui.FrequencyTextField;
import gen.gui.messagebox.MessageBox;
import gen.gui.utils.LengthLimitTextFormatter;
import gen.gui.utils.RadioGUIUtils;
import gen.radio.HelpDisplay;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import belrivio.PRINT;

/**
 * Observers get one notification per value change of any wrapped control, with no argument,
 * including changes made while a channel is being loaded.
 */
public class ChannelSettingsPaneController extends Observable implements Initializable
{
    /**
     * Enforced in initialize through LengthLimitTextFormatter on the channel-name field.
     */
    static private final int CH_NAME_MAX_LEN = 16;

    /**
     * Adapter between one document value, always exchanged as a string, and the control that shows
     * it; getField exists so the controller can disable a control or attach change listeners.
     */
    private interface FieldWrapper
    {
        void setValue(String v);
        String getValue();
        Control getField();
    }

    private static class TextFieldWrapper implements FieldWrapper
    {
        private final TextField tf;

        public TextFieldWrapper(TextField tf)
        {
            this.tf = tf;
        }

        @Override
        public void setValue(String v)
        {
            tf.setText(v);
        }

        @Override
        public String getValue()
        {
            return tf.getText();
        }

        @Override
        public Control getField()
        {
            return tf;
        }
    }

    /**
     * Stores the selected item's position as a decimal string. With items [A, B, C]: "1" selects
     * B, "5" falls back to A, "-1" leaves the selection as it was, and "x" is logged and selects
     * A. The items must be set before setValue is called.
     */
    private class ComboBoxWrapper implements FieldWrapper
    {
        private final ComboBox<String> cb;

        public ComboBoxWrapper(ComboBox<String> cb)
        {
            this.cb = cb;
        }

        @Override
        public void setValue(String v)
        {
            if (null == v) return;
            List<String> values = cb.getItems();
            try
            {
                int v_Idx = Integer.parseInt(v);
                if (v_Idx < 0) return;
                if (v_Idx < values.size()) cb.setValue(values.get(v_Idx));
                else cb.setValue(values.get(0));
            }
            catch (NumberFormatException ex)
            {
                log.log(Level.INFO, "Error value: " + v);
                cb.setValue(values.get(0));
            }
        }

        @Override
        public String getValue()
        {
            List<String> v = cb.getItems();
            // lastIndexOf means duplicate item texts resolve to the last occurrence; a value not
            // among the items gives "-1".
            return Integer.toString(v.lastIndexOf(cb.getValue()));
        }

        @Override
        public Control getField()
        {
            return cb;
        }
    }

    /**
     * Stores a contact ID rather than a position, converting in both directions through
     * RadioGUIUtils; unlike ComboBoxWrapper, a negative converted index selects the first item
     * instead of leaving the selection alone.
     */
    private class TxContactComboBoxWrapper implements FieldWrapper
    {
        private final ComboBox<String> cb;

        public TxContactComboBoxWrapper(ComboBox<String> cb)
        {
            this.cb = cb;
        }

        @Override
        public void setValue(String id)
        {
            if (null == id) return;
            try
            {
                List<String> values = cb.getItems();
                int v_Idx = RadioGUIUtils.contactID2Idx(id);
                if (v_Idx < 0)
                {
                    cb.setValue(values.get(0));
                    return;
                }
                if (v_Idx < values.size()) cb.setValue(values.get(v_Idx));
                else cb.setValue(values.get(0));
            }
            catch (NumberFormatException ex)
            {
                // A failed conversion is only logged, and the previous selection stays.
                log.log(Level.INFO, "Error value: " + id);
            }
        }

        @Override
        public String getValue()
        {
            List<String> v = cb.getItems();
            int idx = v.lastIndexOf(cb.getValue());
            return RadioGUIUtils.contactIdx2ID(Integer.toString(idx));
        }

        @Override
        public Control getField()
        {
            return cb;
        }
    }

    /**
     * Same scheme as the contact adapter but with receive-list IDs; here a negative converted
     * index leaves the selection unchanged.
     */
    private class RxListComboBoxWrapper implements FieldWrapper
    {
        private final ComboBox<String> cb;

        public RxListComboBoxWrapper(ComboBox<String> cb)
        {
            this.cb = cb;
        }

        @Override
        public void setValue(String list_id)
        {
            if (null == list_id) return;
            try
            {
                List<String> values = cb.getItems();
                int v_Idx = RadioGUIUtils.rxListId2Idx(list_id);
                if (v_Idx < 0) return;
                if (v_Idx < values.size()) cb.setValue(values.get(v_Idx));
                else cb.setValue(values.get(0));
            }
            catch (NumberFormatException ex)
            {
                log.log(Level.INFO, "Error value: " + list_id);
            }
        }

        @Override
        public String getValue()
        {
            List<String> v = cb.getItems();
            int idx = v.lastIndexOf(cb.getValue());
            return RadioGUIUtils.rxListIdx2ID(Integer.toString(idx));
        }

        @Override
        public Control getField()
        {
            return cb;
        }
    }

    /**
     * Negative or non-numeric input is ignored, so the spinner keeps its current value; any other
     * number goes straight to the value factory set up in initialize.
     */
    private class SpinnerWrapper implements FieldWrapper
    {
        private final Spinner<Integer> sp;

        public SpinnerWrapper(Spinner<Integer> sp)
        {
            this.sp = sp;
        }

        @Override
        public void setValue(String v)
        {
            if (null == v)
                return;
            try
            {
                int v_Idx = Integer.parseInt(v);
                if (v_Idx < 0)
                    return;
                sp.getValueFactory().setValue(v_Idx);
            } catch (NumberFormatException ex)
            {
                log.log(Level.INFO, "Error value: " + v);
            }
        }

        @Override
        public String getValue()
        {
            return Integer.toString(sp.getValue());
        }

        @Override
        public Control getField()
        {
            return sp;
        }
    }

    /**
     * Carries a number that has no visible editor: setValue parses and stores it, mirroring the
     * text into a private TextField that exists so getField has a Control to return. Unparseable
     * input stores -1, so getValue gives "-1".
     */
    private static class IntegerWrapper implements FieldWrapper
    {
        private Integer int_field;
        private final TextField c = new TextField();
        public IntegerWrapper(Integer int_field)
        {
            this.int_field = int_field;
        }

        @Override
        public void setValue(String v)
        {
            try
            {
                int_field = Integer.parseInt(v);
                c.setText(v);
            } catch (NumberFormatException nfe)
            {
                int_field = -1;
                c.setText("-1");
            }
        }

        @Override
        public String getValue()
        {
            return int_field.toString();
        }

        @Override
        public Control getField()
        {
            return c;
        }
    }

    /**
     * Document value 0 or 1 selects the first or second item by position; any larger value v names
     * key ID v-2, looked up by item text. Example: "5" looks for item "3" and falls back to the
     * first item if there is none. Any exception resets the selection to the first item.
     */
    public static class ComboBoxWrapperEncKeyID implements FieldWrapper
    {
        private final ComboBox<String> cb;

        public ComboBoxWrapperEncKeyID(ComboBox<String> cb)
        {
            this.cb = cb;
        }

        @Override
        public void setValue(String v)
        {
            if (null == v)
                return;
            List<String> values = cb.getItems();
            try
            {
                int v_int = Integer.parseInt(v);
                switch (v_int)
                {
                    case 0:
                    case 1:
                        cb.setValue(values.get(v_int));
                        break;
                    default:
                        int keyId = v_int - 2;
                        int cbIdx = values.lastIndexOf(Integer.toString(keyId));
                        if (cbIdx < 0)
                            cb.setValue(values.get(0));
                        else
                            cb.setValue(values.get(cbIdx));
                        break;
                }
                PRINT.LN("ComboBoxWrapperEncKeyID::new_value=" + cb.getValue() + ";");
            }
            catch (Exception ex)
            {
                PRINT.LN("Error value: " + v);
                cb.setValue(values.get(0));
            }
        }

        @Override
        public String getValue()
        {
            // Reverses setValue: positions 0 and 1 return the position itself, and other items
            // return their number plus 2, so item "3" gives "5". With no selection, getValue is
            // null, parseInt throws and the result is "0".
            int idx = cb.getSelectionModel().getSelectedIndex();
            String ret;
            switch (idx)
            {
                case 0:
                case 1:
                    ret = Integer.toString(idx);
                    break;

                default:
                    try
                    {
                        ret = Integer.toString(Integer.parseInt(cb.getValue()) + 2);
                    } catch (NumberFormatException nfe)
                    {
                        ret = "0";
                    }
                    break;
            }
            PRINT.LN("ComboBoxWrapperEncKeyID::getValue():" + ret);
            return ret;
        }

        @Override
        public Control getField()
        {
            return cb;
        }
    }

    /**
     * Like the key-ID adapter, but only value 0 is positional; any other value v names key ID v-1,
     * so "4" selects item "3", and a missing item falls back to the first.
     */
    public static class ComboBoxWrapperLCEncKeyID implements FieldWrapper
    {
        private final ComboBox<String> cb;

        public ComboBoxWrapperLCEncKeyID(ComboBox<String> cb)
        {
            this.cb = cb;
        }

        @Override
        public void setValue(String v)
        {
            if (null == v)
                return;
            PRINT.LN("ComboBoxWrapperLCEncKeyID::setValue(" + v + ");");
            List<String> values = cb.getItems();
            try
            {
                int v_int = Integer.parseInt(v);
                if (v_int == 0)
                {
                    cb.setValue(values.get(0));
                }
                else
                {
                    int keyId = v_int - 1;
                    int cbIdx = values.lastIndexOf(Integer.toString(keyId));
                    if (cbIdx < 0)
                        cb.setValue(values.get(0));
                    else
                        cb.setValue(values.get(cbIdx));
                }
                PRINT.LN("ComboBoxWrapperLCEncKeyID::new_value=" + cb.getValue() + ";");
            }
            catch (Exception ex)
            {
                PRINT.LN("Error value: " + v);
                cb.setValue(values.get(0));
            }
        }

        @Override
        public String getValue()
        {
            int idx = cb.getSelectionModel().getSelectedIndex();
            String ret;
            if (idx == 0)
            {
                ret = "0";
            }
            else
            {
                try
                {
                    // Selected item "3" gives "4"; a non-numeric or null value, for example with
                    // no selection, gives "0".
                    ret = Integer.toString(Integer.parseInt(cb.getValue()) + 1);
                }
                catch (NumberFormatException nfe)
                {
                    ret = "0";
                }
            }
            PRINT.LN("ComboBoxWrapperLCEncKeyID::getValue():" + ret);
            return ret;
        }

        @Override
        public Control getField()
        {
            return cb;
        }
    }

    final Logger log = Logger.getLogger(ChannelSettingsPaneController.class.getName());
    @FXML
    public TextField ch_name_field;
    @FXML
    public FrequencyTextField rx_freq_field;
    @FXML
    public FrequencyTextField tx_freq_field;
    @FXML
    public ComboBox<String> tot_selector;
    @FXML
    public ComboBox<String> pow_selector;
    @FXML
    public ComboBox<String> ch_mode_selector;
    @FXML
    public ComboBox<String> sql_selector;
    @FXML
    public ComboBox<String> scan_list_selector;
    @FXML
    public ComboBox<String> auto_scan;
    @FXML
    public ComboBox<String> rx_pl_dpl;
    @FXML
    public ComboBox<String> tx_pl_dpl;
    @FXML
    public ComboBox<String> analog_band;
    @FXML
    public ComboBox<String> analog_polit;
    @FXML
    public Spinner<Integer> rx_cc_spinner;
    @FXML
    public Spinner<Integer> tx_cc_spinner;
    @FXML
    public ComboBox<String> ts_selector;
    @FXML
    public ComboBox<String> digital_polit;
    @FXML
    public ComboBox<String> direct_call;
    @FXML
    public ComboBox<String> digital_rx_list_selector;
    @FXML
    public ComboBox<String> digital_tx_contact_selector;
    @FXML
    public ComboBox<String> digital_enc_key_selector;
    @FXML
    public ComboBox<String> digital_lc_enc_key_selector;
    @FXML
    public ComboBox<String> digital_enc_level_selector;
    @FXML
    public Label digital_enc_level_label;

    /**
     * Keys are the channel document's value names. Iteration order of the HashMap is unspecified,
     * so the order in which values are loaded or saved is not fixed.
     */
    private final Map<String, FieldWrapper> fields = new HashMap<>();
    /**
     * Controls the mode listener toggles as a group; roam_fields overlaps digital_fields and is
     * applied after it.
     */
    private final Set<FieldWrapper> analog_fields = new HashSet<>();
    private final Set<FieldWrapper> digital_fields = new HashSet<>();
    private final Set<FieldWrapper> roam_fields = new HashSet<>();
    private final Set<FieldWrapper> gen_fields = new HashSet<>();

    /**
     * The Channel last accepted by setChannelSettings; updateChannelConfigurationSection writes
     * into this same object.
     */
    private Channel m_csection = null;

    /**
     * None of the controls whose disableProperty is bound in initialize belong to these sets,
     * since JavaFX throws when setDisable is called on a bound property.
     */
    private void setDisable(Set<FieldWrapper> d_fields, boolean disabled)
    {
        for (FieldWrapper fw : d_fields)
        {
            Control c = fw.getField();
            c.setDisable(disabled);
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        // --- Настраиваем формат вводимых даных (точнее ограничиваем ввод) ---
        ch_name_field.setTextFormatter(new LengthLimitTextFormatter(CH_NAME_MAX_LEN));
        HelpDisplay.addHelp(ch_name_field, "help.ch_name");
        // --- Настраиваем заполнение списков ---
        ObservableList<String> d_list = RadioGUIUtils.getSubTonesList();
        // The receive and transmit selectors share one list instance.
        rx_pl_dpl.setItems(d_list);
        HelpDisplay.addHelp(rx_pl_dpl, "help.ctcss_dcs");
        tx_pl_dpl.setItems(d_list);
        HelpDisplay.addHelp(tx_pl_dpl, "help.ctcss_dcs");
        d_list = RadioGUIUtils.getBandsList();
        analog_band.setItems(d_list);
        HelpDisplay.addHelp(analog_band, "help.band");
        d_list = RadioGUIUtils.getModeList();
        ch_mode_selector.setItems(d_list);
        HelpDisplay.addHelp(ch_mode_selector, "help.ch_mode");
        d_list = RadioGUIUtils.getScanListsNames();
        scan_list_selector.setItems(d_list);
        HelpDisplay.addHelp(scan_list_selector, "help.scanlist");
        // The resource bundle must define "off" and "on"; position 0 is off and 1 is on, which is
        // what ComboBoxWrapper stores.
        d_list = FXCollections.observableArrayList(rb.getString("off"), rb.getString("on"));
        auto_scan.setItems(d_list);
        // Auto-scan stays disabled while the first scan-list entry is selected.
        auto_scan.disableProperty().bind(Bindings.when(scan_list_selector.getSelectionModel().selectedIndexProperty().isEqualTo(0)).then(true).otherwise(false));
        HelpDisplay.addHelp(auto_scan, "help.autoscan");
        d_list = RadioGUIUtils.getPowList();
        pow_selector.setItems(d_list);
        HelpDisplay.addHelp(pow_selector, "help.pow");
        d_list = RadioGUIUtils.getSqlList();
        sql_selector.setItems(d_list);
        HelpDisplay.addHelp(sql_selector, "help.sql");
        // Each spinner gets its own factory with range 0 to 15 and an initial value of 1, so the
        // two values move independently.
        SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 15, 1);
        rx_cc_spinner.setValueFactory(valueFactory);
        HelpDisplay.addHelp(rx_cc_spinner, "help.cc");
        valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 15, 1);
        tx_cc_spinner.setValueFactory(valueFactory);
        HelpDisplay.addHelp(tx_cc_spinner, "help.cc");
        d_list = RadioGUIUtils.getAnalogPolitList();
        analog_polit.setItems(d_list);
        HelpDisplay.addHelp(analog_polit, "help.a_polit");
        d_list = RadioGUIUtils.getTotList();
        tot_selector.setItems(d_list);
        HelpDisplay.addHelp(tot_selector, "help.tot");
        d_list = RadioGUIUtils.getTsList();
        ts_selector.setItems(d_list);
        // Disabled when the two frequency texts are equal or the mode index is not 1, so it is
        // enabled only in mode 1 with differing texts. Example: rx "446.0" and tx "446.0" give
        // disabled.
        ts_selector.disableProperty().bind(Bindings.or(
            Bindings.when(rx_freq_field.textProperty().isNotEqualTo(tx_freq_field.textProperty())).then(false).otherwise(true),
            Bindings.when(ch_mode_selector.getSelectionModel().selectedIndexProperty().isEqualTo(1)).then(false).otherwise(true)
        ));
        HelpDisplay.addHelp(ts_selector, "help.ts");
        d_list = RadioGUIUtils.getDigitalPolitList();
        digital_polit.setItems(d_list);
        HelpDisplay.addHelp(digital_polit, "help.d_polit");
        d_list = FXCollections.observableArrayList(rb.getString("off"), rb.getString("on"));
        direct_call.setItems(d_list);
        // Same enabling rule as the time-slot selector.
        direct_call.disableProperty().bind(Bindings.or(
            Bindings.when(rx_freq_field.textProperty().isNotEqualTo(tx_freq_field.textProperty())).then(false).otherwise(true),
            Bindings.when(ch_mode_selector.getSelectionModel().selectedIndexProperty().isEqualTo(1)).then(false).otherwise(true)
        ));
        HelpDisplay.addHelp(direct_call, "help.rmo_d_call_on");
        d_list = RadioGUIUtils.getContactNameList();
        digital_tx_contact_selector.setItems(d_list);
        HelpDisplay.addHelp(digital_tx_contact_selector, "help.tx_cont");
        d_list = RadioGUIUtils.getRxListsNames();
        digital_rx_list_selector.setItems(d_list);
        HelpDisplay.addHelp(digital_rx_list_selector, "help.rx_list");
        d_list = RadioGUIUtils.getKeyIDList();
        digital_enc_key_selector.setItems(d_list);
        HelpDisplay.addHelp(digital_enc_key_selector, "help.enc_key_arg");
        d_list = RadioGUIUtils.getLCEncKeyIDList();
        digital_lc_enc_key_selector.setItems(d_list);
        HelpDisplay.addHelp(digital_lc_enc_key_selector, "help.lc_enc_key_arg");
        // The level is stored as position 0 or 1 through a ComboBoxWrapper, so item "1" is saved
        // as "0".
        digital_enc_level_selector.setItems(FXCollections.observableArrayList("1", "2"));
        digital_enc_level_selector.getSelectionModel().select(0);
        HelpDisplay.addHelp(digital_enc_level_selector, "help.enc_level");
        // The path is resolved against the working directory. Without it, both controls are taken
        // off their parents, which must be Panes; the adapter below is still registered, so
        // enc_level is still loaded and saved.
        if (Files.notExists(Paths.get("EP")))
        {
            ((Pane) digital_enc_level_selector.getParent()).getChildren().remove(digital_enc_level_selector);
            ((Pane) digital_enc_level_label.getParent()).getChildren().remove(digital_enc_level_label);
        }
        HelpDisplay.addHelp(rx_freq_field, "help.frx");
        HelpDisplay.addHelp(tx_freq_field, "help.ftx");
        // --- Ключи совпадают с именами значений в документе канала ---
        fields.put("chan_name", new TextFieldWrapper(ch_name_field));
        fields.put("rx_freq", new TextFieldWrapper(rx_freq_field));
        fields.put("tx_freq", new TextFieldWrapper(tx_freq_field));
        fields.put("sql", new ComboBoxWrapper(sql_selector));
        fields.put("power", new ComboBoxWrapper(pow_selector));
        fields.put("mode", new ComboBoxWrapper(ch_mode_selector));
        fields.put("scanlist", new ComboBoxWrapper(scan_list_selector));
        fields.put("autoscan", new ComboBoxWrapper(auto_scan));
        fields.put("rx_pl_dpl", new ComboBoxWrapper(rx_pl_dpl));
        fields.put("tx_pl_dpl", new ComboBoxWrapper(tx_pl_dpl));
        fields.put("band", new ComboBoxWrapper(analog_band));
        fields.put("rx_cc", new SpinnerWrapper(rx_cc_spinner));
        fields.put("tx_cc", new SpinnerWrapper(tx_cc_spinner));
        fields.put("analog_polit", new ComboBoxWrapper(analog_polit));
        fields.put("tot", new ComboBoxWrapper(tot_selector));
        // The adapter keeps its own reference, so later setValue calls change only the adapter's
        // value and leave this local unchanged.
        Integer ch_id = -1;
        fields.put("chan_id", new IntegerWrapper(ch_id));
        fields.put("digital_polit", new ComboBoxWrapper(digital_polit));
        fields.put("rmo_direct_call", new ComboBoxWrapper(direct_call));
        fields.put("ts", new ComboBoxWrapper(ts_selector));
        fields.put("tx_contact", new TxContactComboBoxWrapper(digital_tx_contact_selector));
        fields.put("rx_list", new RxListComboBoxWrapper(digital_rx_list_selector));
        fields.put("enc_key", new ComboBoxWrapperEncKeyID(digital_enc_key_selector));
        fields.put("lc_enc_key", new ComboBoxWrapperLCEncKeyID(digital_lc_enc_key_selector));
        fields.put("enc_level", new ComboBoxWrapper(digital_enc_level_selector));

        // Аналоговые
        analog_fields.add(fields.get("sql"));
        analog_fields.add(fields.get("rx_pl_dpl"));
        analog_fields.add(fields.get("tx_pl_dpl"));
        analog_fields.add(fields.get("band"));
        analog_fields.add(fields.get("analog_polit"));
        // Цифровые
        digital_fields.add(fields.get("rx_cc"));
        digital_fields.add(fields.get("tx_cc"));
        digital_fields.add(fields.get("chan_id"));
        digital_fields.add(fields.get("digital_polit"));
        digital_fields.add(fields.get("tx_contact"));
        digital_fields.add(fields.get("rx_list"));
        digital_fields.add(fields.get("enc_key"));
        digital_fields.add(fields.get("enc_level"));
        digital_fields.add(fields.get("lc_enc_key"));
        // Both controls are in digital_fields too; in mode 2 the roam call re-enables them after
        // the digital call has disabled them, so the call order in the listener matters.
        roam_fields.add(fields.get("tx_contact"));
        roam_fields.add(fields.get("rx_list"));
        gen_fields.add(fields.get("rx_freq"));
        gen_fields.add(fields.get("tx_freq"));
        gen_fields.add(fields.get("power"));

        // Selected position 0 enables analog and general controls and disables digital ones; 1
        // enables digital and general controls; 2 disables everything but the roam controls. Any
        // other position, such as -1 with nothing selected, leaves the states as they are. Nothing
        // is applied until the mode value first changes.
        ComboBox<String> comboBox = (ComboBox<String>) fields.get("mode").getField();
        comboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            switch (comboBox.getSelectionModel().getSelectedIndex())
            {
                case 0:
                    setDisable(analog_fields, false);
                    setDisable(digital_fields, true);
                    setDisable(gen_fields, false);
                    break;
                case 1:
                    setDisable(analog_fields, true);
                    setDisable(digital_fields, false);
                    setDisable(gen_fields, false);
                    break;
                case 2:
                    setDisable(analog_fields, true);
                    setDisable(digital_fields, true);
                    setDisable(gen_fields, true);
                    setDisable(roam_fields, false);
                    break;
                default:
                    break;
            }
        });
        // setChanged must come before notifyObservers, otherwise Observable sends nothing. The
        // IntegerWrapper's hidden text field is a TextField too, so loading chan_id also notifies.
        Set<String> keys = fields.keySet();
        for (String key : keys)
        {
            FieldWrapper field = fields.get(key);
            Object control = field.getField();
            if (control instanceof TextField)
            {
                TextField tf = (TextField) control;
                tf.textProperty().addListener((observable, oldValue, newValue) -> {
                    ChannelSettingsPaneController.this.setChanged();
                    ChannelSettingsPaneController.this.notifyObservers();
                });
            }
            else if (control instanceof ComboBox)
            {
                ComboBox<String> cb = (ComboBox<String>) control;
                cb.valueProperty().addListener((observable, oldValue, newValue) -> {
                    ChannelSettingsPaneController.this.setChanged();
                    ChannelSettingsPaneController.this.notifyObservers();
                });
            }
            else if (control instanceof Spinner)
            {
                Spinner<Integer> sp = (Spinner<Integer>) control;
                sp.valueProperty().addListener((observable, oldValue, newValue) -> {
                    ChannelSettingsPaneController.this.setChanged();
                    ChannelSettingsPaneController.this.notifyObservers();
                });
            }

        }
    }

    /**
     * Returns null when no channel is loaded or the loaded one reports itself invalid. Otherwise
     * every field's string, including those of disabled or removed controls, is written into the
     * stored Channel, which is returned as is.
     */
    public Channel updateChannelConfigurationSection()
    {
        if(null == m_csection)
            return null;
        if (m_csection.isInvalid())
        {
            PRINT.LN("Section is invalid");
            return null;
        }
        Channel ret = m_csection;
        Set<String> keys = fields.keySet();
        for (String key : keys)
        {
            FieldWrapper field = fields.get(key);
            ret.setValue(key, field.getValue());
        }
        return ret;
    }

    /**
     * Null forgets the current channel. A non-Channel document only prints the current field
     * values and keeps the previous channel. Without the EP path, a document with a nonzero
     * enc_level is rejected with a message box and nothing is loaded.
     */
    public void setChannelSettings(Document s)
    {
        if (null == s)
        {
            m_csection = null;
            return;
        }
        if (!(s instanceof Channel))
        {
            PRINT.LN("Incorrect section:");
            Set<String> keys = fields.keySet();
            for (String key : keys)
            {
                FieldWrapper field = fields.get(key);
                PRINT.LN("key:" + key + " v: " + field.getValue());
            }
            return;
        }
        if (Files.notExists(Paths.get("EP")) && 0 != s.getValueInt("enc_level", 0))
        {
            MessageBox.show(
                null,
                "Неверная конфигурация. Создайте конфигурацию заново!",
                "Неверная конфигурация",
                16777216
            );
            return;
        }
        Set<String> keys = fields.keySet();
        for (String key : keys)
        {
            FieldWrapper field = fields.get(key);
            String v = s.getValue(key);
            // A missing value is loaded as "0": for example, the first item for index-based
            // selectors, 0 for chan_id and the first item for the key selectors.
            field.setValue((null != v)?v:"0");
        }
        // Assigned only after every control is filled, so observers notified during loading still
        // see the previously stored channel in m_csection.
        m_csection = (Channel) s;
    }
}
