/*
 * Binds a channel's settings form of JavaFX controls to a Document of string key/value pairs. Each
 * control sits behind a FieldWrapper that turns its state into a string: text fields pass their
 * text through, combo boxes use the selected item's index, a spinner uses its integer, and the
 * channel id lives in an off-screen text field. initialize registers the wrappers under their
 * Document keys, groups them into analog, digital and general sets that the mode selector enables
 * or disables, and adds change listeners that notify observers and write the new value into the
 * attached Document. setChannelSettings loads a Document into the controls and only then attaches
 * it, and updateChannelConfigurationSection writes every field back into it.
 */
package gen.radio.dr25.gui;

import gen.configurations.Document;
import gen.gui.FrequencyTextField;
import gen.gui.utils.LengthLimitTextFormatter;
import gen.gui.utils.NACTextFormatter;
import gen.gui.utils.RadioGUIUtils;
import gen.radio.HelpDisplay;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

import belrivio.PRINT;

public class ChannelSettingsPaneControllerAPCO extends Observable implements  Initializable{
    /**
     * Lets the load, save and listener code treat every control as one string value under its
     * configuration key, whatever the control type.
     */
    private interface FieldWrapper{
        public void setValue(String v);
        public String getValue();
        public Control getField();
    }
    private static class TextFieldWrapper implements FieldWrapper{
        private final TextField tf;
        public TextFieldWrapper(final TextField tf){
            this.tf=tf;
        }

        @Override
        public void setValue(final String v) {
            tf.setText(v);
        }

        @Override
        public String getValue() {
            return tf.getText();
        }

        @Override
        public Control getField() {
            return tf;
        }
    }
    /**
     * Stores a selection as the item's index in decimal, not as the item text, so the Document
     * holds the same value whatever language the item labels use.
     */
    private class ComboBoxWrapper implements FieldWrapper{
        private final ComboBox<String> cb;
        public ComboBoxWrapper(final ComboBox<String> cb){
            this.cb=cb;
        }

        @Override
        public void setValue(final String v) {
            // A null value leaves the current selection unchanged. A negative index clears it, an
            // index past the end falls back to the first item, and non-numeric text is logged and
            // also selects the first item. For example, "5" with three items selects item 0, and
            // "-1" shows nothing.
            if (v==null) return;
            List<String> values=cb.getItems();
            try{
                final int v_Idx=Integer.parseInt(v);
                if (v_Idx<0) {
                    cb.setValue(null);
                    return;
                }
                if (v_Idx< values.size()){
                    cb.setValue(values.get(v_Idx));
                } else {
                    cb.setValue(values.get(0));
                }
            } catch (final NumberFormatException ex){
                ChannelSettingsPaneControllerAPCO.this.log.log(Level.INFO,"Error value: "+v);
                cb.setValue(values.get(0));

            }
        }

        @Override
        public String getValue() {
            List<String> v=this.cb.getItems();
            // lastIndexOf yields -1 when nothing is selected or the value is not among the items,
            // so getValue returns "-1", which setValue reads back as a cleared selection.
            return Integer.toString(v.lastIndexOf(this.cb.getValue()));
        }

        @Override
        public Control getField() {
            return cb;
        }
    }

    /**
     * Negative or non-numeric input is ignored and the spinner keeps its current value; valid
     * input goes through the value factory, which applies its own range.
     */
    private class SpinnerWrapper implements FieldWrapper{
        private final Spinner<Integer> sp;
        public SpinnerWrapper(final Spinner<Integer> sp){
            this.sp=sp;
        }

        @Override
        public void setValue(final String v) {
            if (v==null) return;
            try{
                final int v_Idx=Integer.parseInt(v);
                if (v_Idx<0) return;
                sp.getValueFactory().setValue(v_Idx);
            } catch (final NumberFormatException ex){
                ChannelSettingsPaneControllerAPCO.this.log.log(Level.INFO,"Error value: "+v);
            }
        }

        @Override
        public String getValue() {
            return Integer.toString(sp.getValue());
        }

        @Override
        public Control getField() {
            return sp;
        }
    }
    /**
     * Holds a number with no visible control; the private TextField mirrors the value only so
     * getField has a Control to return. Because that control is a TextField, initialize also puts
     * a text listener on it, so loading a new id writes it back like any other field.
     */
    private static class IntegerWrapper implements FieldWrapper{
        private Integer int_field=-1;
        private final TextField c=new TextField();
        public IntegerWrapper(final Integer int_field){
            this.int_field= int_field;
        }

        @Override
        public void setValue(final String v) {
            try{
                // Integer.parseInt throws NumberFormatException for null as well as for bad text,
                // so both cases store -1.
                this.int_field=Integer.parseInt(v);
                c.setText(v);
            } catch(NumberFormatException nfe){
                this.int_field=-1;
                c.setText("-1");
            }
        }

        @Override
        public String getValue() {
            return int_field.toString();
        }

        @Override
        public Control getField() {
            return c;
        }
    }
    final Logger log = Logger.getLogger(ChannelSettingsPaneControllerAPCO.class.getName());

    @FXML
    public TextField ch_name_field;

    @FXML
    public FrequencyTextField rx_freq_field;
    @FXML
    public FrequencyTextField tx_freq_field;
    @FXML
    public ComboBox<String> pow_selector;
    @FXML
    public ComboBox<String> ch_mode_selector;
    @FXML
    public ComboBox<String>ch_on_off;
    @FXML
    public ComboBox<String>ch_rptr_on_off;

    @FXML
    public ComboBox<String> rx_pl_dpl;
    @FXML
    public ComboBox<String> tx_pl_dpl;

    @FXML
    public ComboBox<String> analog_band;

    @FXML
    public TextField rx_nac_field;
    @FXML
    public TextField tx_nac_field;



    /**
     * Keys are the Document keys. Iteration order over this HashMap is unspecified, so fields load
     * and save in no fixed order.
     */
    private final Map<String,FieldWrapper> fields= new HashMap<>();
    /**
     * Fields in this set are enabled only in mixed and analog modes; those in digital_fields are
     * enabled only in mixed and digital modes. Fields in none of the sets, such as name and
     * on/off, are never disabled by the mode listener.
     */
    private final Set<FieldWrapper> analog_fields =new HashSet<>();
    private final Set<FieldWrapper> digital_fields =new HashSet<>();
    private final Set<FieldWrapper> gen_fields =new HashSet<>();

    /**
     * Null until setChannelSettings attaches a Document, and set to null again while a new one is
     * being loaded; the listeners write nothing while it is null.
     */
    private Document configuration_section=null;

    private static final int CH_NAME_MAX_LEN = 16;
    /**
     * Enables or disables the underlying control of each wrapper in the given set.
     */
    private void setDisable(final Set<FieldWrapper> d_fields, boolean disabled){
        for (FieldWrapper fw: d_fields){
            Control c=fw.getField();
            c.setDisable(disabled);
        }
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Keeps channel names to at most CH_NAME_MAX_LEN (16) characters as they are typed.
        this.ch_name_field.setTextFormatter(new LengthLimitTextFormatter(CH_NAME_MAX_LEN));
        HelpDisplay.addHelp(ch_name_field,"help.ch_name");
        ObservableList<String> d_list = RadioGUIUtils.getSubTonesListDR25();
        this.rx_pl_dpl.setItems(d_list);
        HelpDisplay.addHelp(this.rx_pl_dpl,"help.ctcss_dcs");
        this.tx_pl_dpl.setItems(d_list);
        HelpDisplay.addHelp(this.tx_pl_dpl,"help.ctcss_dcs");

        d_list = RadioGUIUtils.getBandsList();
        this.analog_band.setItems(d_list);
        HelpDisplay.addHelp(this.analog_band,"help.band");
        
        // Item order is significant: index 0 mixed, 1 analog and 2 digital is what the mode
        // listener switches on and what is stored under "mode".
        d_list = FXCollections.observableArrayList(rb.getString("key.ch_mixed"),rb.getString("key.ch_analog"),rb.getString("key.ch_digital"));
        this.ch_mode_selector.setItems(d_list);
        HelpDisplay.addHelp(ch_mode_selector,"help.ch_mode_dr25");

        d_list = FXCollections.observableArrayList(rb.getString("off"), rb.getString("on"));
        this.ch_on_off.setItems(d_list);
        HelpDisplay.addHelp(ch_on_off,"help.ch_on_off_dr25");

        d_list = FXCollections.observableArrayList(rb.getString("off"), rb.getString("on"),rb.getString("auto"));
        this.ch_rptr_on_off.setItems(d_list);
        HelpDisplay.addHelp(ch_rptr_on_off,"help.ch_rptr_dr25");

        d_list = RadioGUIUtils.getPowList();
        this.pow_selector.setItems(d_list);
        HelpDisplay.addHelp(this.pow_selector,"help.pow");

        HelpDisplay.addHelp(rx_freq_field, "help.frx");
        HelpDisplay.addHelp(tx_freq_field, "help.ftx");

        HelpDisplay.addHelp(rx_nac_field, "help.nac");
        HelpDisplay.addHelp(tx_nac_field, "help.nac");

        rx_nac_field.setTextFormatter(new NACTextFormatter());
        tx_nac_field.setTextFormatter(new NACTextFormatter());
        
        this.fields.put("chan_name",new TextFieldWrapper(this.ch_name_field ));
        this.fields.put("rx_freq",new TextFieldWrapper(this.rx_freq_field));        
        this.fields.put("tx_freq",new TextFieldWrapper(this.tx_freq_field ));
        this.fields.put("chan_on",new ComboBoxWrapper(this.ch_on_off ));
        this.fields.put("chan_rptr",new ComboBoxWrapper(this.ch_rptr_on_off ));
        this.fields.put("power",new ComboBoxWrapper(this.pow_selector ));
        this.fields.put("mode",new ComboBoxWrapper(this.ch_mode_selector ));
        this.fields.put("rx_pl_dpl", new ComboBoxWrapper(this.rx_pl_dpl));
        this.fields.put("tx_pl_dpl", new ComboBoxWrapper(this.tx_pl_dpl));
        this.fields.put("band", new ComboBoxWrapper(this.analog_band));
        this.fields.put("rnac",new TextFieldWrapper(this.rx_nac_field));
        this.fields.put("tnac",new TextFieldWrapper(this.tx_nac_field));

        // The channel id starts at -1 until a loaded Document supplies one.
        Integer ch_id=-1;
        this.fields.put("chan_id",new IntegerWrapper(ch_id));

        this.analog_fields.add(fields.get("rx_pl_dpl"));
        this.analog_fields.add(fields.get("tx_pl_dpl"));
        this.analog_fields.add(fields.get("band"));
        
        this.digital_fields.add(fields.get("rnac"));
        this.digital_fields.add(fields.get("tnac"));
        this.digital_fields.add(fields.get("chan_id"));
        
        this.gen_fields.add(fields.get("rx_freq"));
        this.gen_fields.add(fields.get("tx_freq"));
        this.gen_fields.add(fields.get("power"));
        
        
        ComboBox<String> comboBox = (ComboBox<String>)this.fields.get("mode").getField();
        // Runs whenever the mode changes, whether the user picks it or setChannelSettings loads
        // it. Case 1 disables only the NAC fields and channel id, and case 2 disables only the
        // tone and band selectors. The general fields are enabled in every case. When there is no
        // selection (index -1) the default branch leaves every enable state as it was.
        comboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            switch(comboBox.getSelectionModel().getSelectedIndex()){
                case 0:
                    //mixed
                    setDisable(this.analog_fields,false);
                    setDisable(this.digital_fields,false);
                    setDisable(this.gen_fields,false);
                    break;
                case 1: // analog
                    setDisable(this.analog_fields,false);
                    setDisable(this.digital_fields,true);
                    setDisable(this.gen_fields,false);
                     break;
                case 2: //digital
                    setDisable(this.analog_fields,true);
                    setDisable(this.digital_fields,false);
                    setDisable(this.gen_fields,false);
                    break;
                default:
                    break;                
            }
            
        });

        // Adds one listener per wrapper, with key and field captured for each pass. setChanged
        // must come before notifyObservers, or Observable sends nothing. The write to the Document
        // happens only while one is attached.
        Set<String>keys=this.fields.keySet();
        for (String key: keys) {
            FieldWrapper field=this.fields.get(key);
            Object fieldControl=field.getField();
            if (fieldControl instanceof TextField ){
                TextField tf = (TextField)fieldControl;
                tf.textProperty().addListener((observable, oldValue, newValue) -> {
                    setChanged();
                    notifyObservers();
                    if (null != configuration_section){
                        configuration_section.setValue(key,field.getValue());
                        PRINT.LN("key:"+key+" v: "+field.getValue());
                    }
                });
                continue;
            }
            if(fieldControl instanceof ComboBox ){
                @SuppressWarnings("unchecked")
                ComboBox <String> cb = (ComboBox<String> )fieldControl;
                cb.valueProperty().addListener((observable, oldValue, newValue) -> {
                    setChanged();
                    notifyObservers();
                    if (null != configuration_section){
                        configuration_section.setValue(key,field.getValue());
                        PRINT.LN("key:"+key+" v: "+field.getValue());
                    }
                });
                // Combo boxes also watch their editor text. The stored value is still the index of
                // the selected item, so typed text that matches no item is stored as "-1".
                cb.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
                    setChanged();
                    notifyObservers();
                    if (null != configuration_section){
                        configuration_section.setValue(key,field.getValue());
                        PRINT.LN("key:"+key+" v: "+field.getValue());
                    }
                });
                continue;
            }
            if(fieldControl instanceof Spinner ){
                @SuppressWarnings("unchecked")
                Spinner<Integer> sp = (Spinner<Integer>)fieldControl;
                sp.valueProperty().addListener((observable, oldValue, newValue) -> {
                    setChanged();
                    notifyObservers();
                    if (null != configuration_section){
                        configuration_section.setValue(key,field.getValue());
                        PRINT.LN("key:"+key+" v: "+field.getValue());
                    }
                });
                continue;
            }
            // A control of any other type gets no listener and its changes are neither reported
            // nor written back.
            PRINT.LN("Unknown type: "+ FieldWrapper.class);
        }
    }
    /**
     * Writes every field's current string into the attached Document and returns that same
     * instance, not a copy. Returns null when nothing is attached.
     */
    public Document updateChannelConfigurationSection(){
        if (configuration_section==null)return null;
        Document ret=this.configuration_section;
        Set<String>keys=this.fields.keySet();
        for (String key: keys) {
            FieldWrapper field=fields.get(key);
            ret.setValue(key,field.getValue());
            PRINT.LN("key:"+key+" v: "+field.getValue());
        }
        return ret;
    }
    public void setChannelSettings(Document s){
        // The Document is detached before loading, so the change listeners fired by each setValue
        // cannot write the incoming values into the previously attached Document. A null argument
        // leaves the form unchanged and detached.
        this.configuration_section=null;
        if (s== null) return;
        Set<String>keys=this.fields.keySet();
        for (String key: keys) {
            FieldWrapper field=fields.get(key);
            // Each value goes through its wrapper's setValue rules. Loading "mode" also runs the
            // mode listener, which updates which fields are enabled.
            field.setValue(s.getValue(key));
        }
        // Attached only after every field is loaded, so edits from now on are written straight
        // into s.
        this.configuration_section=s;
    }
}
