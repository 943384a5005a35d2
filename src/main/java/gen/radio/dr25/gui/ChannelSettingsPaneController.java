/*
 * Edits one channel document through a map from document keys to wrappers that convert between
 * string values and controls. Loading and saving both walk this map, so each key is handled the
 * same way whatever its control type. Every change in any wrapped control notifies observers and,
 * once a Channel is loaded, stores the wrapper's value under its key. The mode selector enables or
 * disables the analog and digital groups of controls. setChannelSettings clears the loaded channel
 * while it fills the controls, so those fills are not written back.
 */
package gen.radio.dr25.gui;

import gen.configurations.Document;
import gen.configurations.documents.Channel;
import gen.gui.FrequencyTextField;
import gen.gui.utils.LengthLimitTextFormatter;
import gen.gui.utils.RadioGUIUtils;
import gen.radio.HelpDisplay;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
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
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;

import belrivio.PRINT;

/**
 * FXML Controller class
 *
 */
public class ChannelSettingsPaneController extends Observable implements Initializable {
	private static final int CH_NAME_MAX_LEN = 16;


	/**
	 * Adapter between a document value held as a string and the control that shows it; getField
	 * exposes the control for listeners and enabling.
	 */
	private interface FieldWrapper
	{
		void setValue(String v);
		String getValue();
		javafx.scene.control.Control getField();
	}

	private static class TextFieldWrapper implements FieldWrapper
	{
		private final TextField tf;
		public TextFieldWrapper(TextField tf) {
			this.tf = tf;
		}

		@Override
		public void setValue(String v) {
			tf.setText(v);
		}

		@Override
		public String getValue() {
			return tf.getText();
		}

		@Override
		public javafx.scene.control.Control getField() {
			return tf;
		}
	}

	/**
	 * Stores a choice as the decimal index of the item, so the document holds positions rather
	 * than display text.
	 */
	private class ComboBoxWrapper implements FieldWrapper
	{
		private final ComboBox<String> cb;
		public ComboBoxWrapper(ComboBox<String> cb) {
			this.cb = cb;
		}

		/**
		 * "2" selects the third item. An index past the end, or text that is not a number, selects
		 * the first item. Null or a negative index leaves the selection unchanged.
		 */
		@Override
		public void setValue(String v) {
			if (v == null) return;
			java.util.List<String> values = cb.getItems();
			try{
				int v_Idx = Integer.parseInt(v);
				if (v_Idx < 0) return;
				if (v_Idx < values.size()) {
					cb.setValue(values.get(v_Idx));
				} else {
					cb.setValue(values.get(0));
				}
			} catch (NumberFormatException ex) {
				log.log(Level.INFO, "Error value: " + v);
				cb.setValue(values.get(0));
			}
		}

		/**
		 * Returns the position of the current value, or "-1" when the value is not among the
		 * items.
		 */
		@Override
		public String getValue() {
			java.util.List<String> v = cb.getItems();
			return Integer.toString(v.lastIndexOf(cb.getValue()));
		}

		@Override
		public javafx.scene.control.Control getField() {
			return cb;
		}
	}

	private class SpinnerWrapper implements FieldWrapper{
		private final Spinner<Integer> sp;
		public SpinnerWrapper(Spinner<Integer> sp) {
			this.sp = sp;
		}

		/**
		 * Null, negative or non-numeric text leaves the spinner unchanged.
		 */
		@Override
		public void setValue(String v) {
			if (v == null) return;
			try{
				int v_Idx = Integer.parseInt(v);
				if (v_Idx < 0) return;
				sp.getValueFactory().setValue(v_Idx);
			} catch (NumberFormatException ex) {
				log.log(Level.INFO, "Error value: " + v);
			}
		}

		@Override
		public String getValue() {
			return Integer.toString(sp.getValue());
		}

		@Override
		public javafx.scene.control.Control getField() {
			return sp;
		}
	}

	/**
	 * Holds the channel id, which has no control on the pane. The TextField is created here and
	 * never placed in the scene; it exists so the id can take part in the same listener and enable
	 * logic as the other fields.
	 */
	private static class IntegerWrapper implements FieldWrapper{
		private Integer int_field = -1;
		private final TextField c = new TextField();
		public IntegerWrapper(Integer int_field) {
			this.int_field = int_field;
		}

		/**
		 * An unparsable value, including null, resets the id to -1.
		 */
		@Override
		public void setValue(String v) {
			try {
				int_field = Integer.parseInt(v);
				c.setText(v);
			} catch (NumberFormatException nfe) {
				int_field = -1;
				c.setText("-1");
			}
		}

		@Override
		public String getValue() {
			return int_field.toString();
		}

		@Override
		public javafx.scene.control.Control getField() {
			return c;
		}
	}

	final Logger log = Logger.getLogger(ChannelSettingsPaneController.class.getName());

    @FXML public TextField     ch_name_field;
    @FXML public FrequencyTextField rx_freq_field;
    @FXML public FrequencyTextField tx_freq_field;
    @FXML public ComboBox<String>   pow_selector, ch_mode_selector, ch_on_off, ch_rptr_on_off;
    @FXML public ComboBox<String>   rx_pl_dpl, tx_pl_dpl, analog_band;
    @FXML public Spinner<Integer> rx_cc_spinner, tx_cc_spinner;

	/**
	 * Keyed by document key; the three sets below hold the same wrapper objects, grouped for
	 * enabling and disabling.
	 */
	private final Map<String,FieldWrapper> fields = new HashMap<>();
	private final Set<FieldWrapper> analog_fields  = new HashSet<>();
	private final Set<FieldWrapper> digital_fields = new HashSet<>();
	private final Set<FieldWrapper> gen_fields 	   = new HashSet<>();

	private Channel m_csection = null;

	/**
	 * Sets the disabled state of the control behind each wrapper in the set.
	 */
	private void setDisable(Set<FieldWrapper> d_fields, boolean disabled){
		for (FieldWrapper fw: d_fields ){
			Control c = fw.getField();
			c.setDisable(disabled);
		}
	}
    @Override
    public void initialize(URL url, ResourceBundle rb) {
		//UI
        ch_name_field.setTextFormatter(new LengthLimitTextFormatter(CH_NAME_MAX_LEN));
		HelpDisplay.addHelp(ch_name_field, "help.ch_name");
		//CTCSS|DCS for RX
        ObservableList<String> d_list = RadioGUIUtils.getSubTonesListDR25();
        rx_pl_dpl.setItems(d_list);
		HelpDisplay.addHelp(rx_pl_dpl, "help.ctcss_dcs");
		//CTCSS|DCS for TX
        tx_pl_dpl.setItems(d_list);
		HelpDisplay.addHelp(tx_pl_dpl, "help.ctcss_dcs");
		//analog_band
        d_list =  RadioGUIUtils.getBandsList();
		analog_band.setItems(d_list);
		HelpDisplay.addHelp(analog_band, "help.band");
		//ch_mode mixed/analog/digital
 		d_list = FXCollections.observableArrayList(rb.getString("key.ch_mixed"),
												   rb.getString("key.ch_analog"), 
												   rb.getString("key.ch_digital"));
        ch_mode_selector.setItems(d_list);
		HelpDisplay.addHelp(ch_mode_selector, "help.ch_mode_dr25");
		//is channel active
        d_list = FXCollections.observableArrayList(rb.getString("off"), rb.getString("on"));
        ch_on_off.setItems(d_list);
        HelpDisplay.addHelp(ch_on_off, "help.ch_on_off_dr25");
		//if channel rptr enabled
        d_list = FXCollections.observableArrayList(rb.getString("off"), rb.getString("on"), rb.getString("auto"));
        ch_rptr_on_off.setItems(d_list);
		HelpDisplay.addHelp(ch_rptr_on_off, "help.ch_rptr_dr25");
		//Power
        d_list = RadioGUIUtils.getPowList();
        pow_selector.setItems(d_list);
		HelpDisplay.addHelp(pow_selector, "help.pow");
		//Digital
		//rx_cc
		SpinnerValueFactory<Integer> valueFactory =
				new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 15, 1);
    	rx_cc_spinner.setValueFactory(valueFactory);
		HelpDisplay.addHelp(rx_cc_spinner, "help.cc");
		//tx_cc
		valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 15, 1);
    	tx_cc_spinner.setValueFactory(valueFactory);	
		HelpDisplay.addHelp(tx_cc_spinner, "help.cc");
		HelpDisplay.addHelp(rx_freq_field, "help.frx");
		HelpDisplay.addHelp(tx_freq_field, "help.ftx");
		// Visual components mapping
		fields.put("chan_name", new TextFieldWrapper(ch_name_field));
		fields.put("rx_freq", new TextFieldWrapper(rx_freq_field));
		fields.put("tx_freq", new TextFieldWrapper(tx_freq_field));
		fields.put("chan_on", new ComboBoxWrapper(ch_on_off));
		fields.put("chan_rptr", new ComboBoxWrapper(ch_rptr_on_off));
		fields.put("power", new ComboBoxWrapper(pow_selector));
		fields.put("mode", new ComboBoxWrapper(ch_mode_selector));
		fields.put("rx_pl_dpl", new ComboBoxWrapper(rx_pl_dpl));
		fields.put("tx_pl_dpl", new ComboBoxWrapper(tx_pl_dpl));
		fields.put("band", new ComboBoxWrapper(analog_band));
		fields.put("rx_cc", new SpinnerWrapper(rx_cc_spinner));
		fields.put("tx_cc", new SpinnerWrapper(tx_cc_spinner));
		// The wrapper keeps its own value, so later changes to this local have no effect.
		Integer ch_id = -1;
		fields.put("chan_id", new IntegerWrapper(ch_id));
		//group analog/digital fields
		analog_fields.add(fields.get("rx_pl_dpl"));
		analog_fields.add(fields.get("tx_pl_dpl"));
		analog_fields.add(fields.get("band"));
		digital_fields.add(fields.get("rx_cc"));
		digital_fields.add(fields.get("tx_cc"));
		digital_fields.add(fields.get("chan_id"));
		gen_fields.add(fields.get("rx_freq"));
		gen_fields.add(fields.get("tx_freq"));
		gen_fields.add(fields.get("power"));

		final ComboBox<String> comboBox = (ComboBox<String>) fields.get("mode").getField();
		// Index 0 (mixed) enables everything, 1 (analog) disables the digital group, and 2
		// (digital) disables the analog group. The frequency and power group stays enabled in all
		// three. Any other index, such as -1 after clearing, keeps the current state.
		comboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
			switch (comboBox.getSelectionModel().getSelectedIndex()) {
				case 0:
					setDisable(analog_fields, false);
					setDisable(digital_fields, false);
					setDisable(gen_fields, false);
					break;
				case 1:
					setDisable(analog_fields, false);
					setDisable(digital_fields, true);
					setDisable(gen_fields, false);
					break;
				case 2:
					setDisable(analog_fields, true);
					setDisable(digital_fields, false);
					setDisable(gen_fields, false);
					break;
				//default - nothing
			}
		});
		// The loop variable key is effectively final, so each lambda captures its own key.
		// Observers are notified before the value is stored, so they still see the previous value
		// in the section.
		Set<String> keys = fields.keySet();
		for (String key : keys) {
			FieldWrapper field = fields.get(key);
			Object control = field.getField();
			if (control instanceof javafx.scene.control.TextField) {
				TextField tf = (javafx.scene.control.TextField) control;
				tf.textProperty().addListener((observable, oldValue, newValue) -> {
					setChanged();
					notifyObservers();
					if (null != m_csection) {
						m_csection.setValue(key, field.getValue());
						PRINT.LN("key:" + key + " v: " + field.getValue());
					}
				});
			} else if (control instanceof ComboBox<?>) {
				ComboBox<String> cb = (ComboBox<String>) control;
				cb.valueProperty().addListener((observable, oldValue, newValue) -> {
					setChanged();
					notifyObservers();
					if (null != m_csection) {
						m_csection.setValue(key, field.getValue());
						PRINT.LN("key:" + key + " v: " + field.getValue());
					}
				});
				// Changes typed in the editor are stored through the wrapper, which reads the
				// committed value rather than the typed text.
				cb.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
					setChanged();
					notifyObservers();
					if (null != m_csection){
						m_csection.setValue(key, field.getValue());
						PRINT.LN("key:" + key + " v: " + field.getValue());
					}
				});
			} else if (control instanceof javafx.scene.control.Spinner<?>) {
				@SuppressWarnings("unchecked")
				Spinner<Integer> sp = (Spinner<Integer>)control;
				sp.valueProperty().addListener((observable, oldValue, newValue) -> {
					setChanged();
					notifyObservers();
					if (null != m_csection) {
						m_csection.setValue(key, field.getValue());
						PRINT.LN("key:" + key + " v: " + field.getValue());
					}
				});
			} else {
				PRINT.LN("Unknown type: " + FieldWrapper.class);
			}
		}
    }    

    /**
     * Copies every wrapper's current value into the loaded section and returns that same object.
     * The result is null when nothing is loaded or the section reports itself invalid.
     */
    public Channel getConfigurationSection() {
		if (m_csection == null) return null;
		if (m_csection.isInvalid()) {
			PRINT.LN("Section is invalid");
			return null;
		}
		Channel ret = m_csection;
		Set<String> keys = fields.keySet();
		for (String key: keys) {
			FieldWrapper field = fields.get(key);
			ret.setValue(key, field.getValue());
		}
        return ret;
    }

	/**
	 * m_csection is cleared first, so the listeners skip writing while the controls are filled. It
	 * is assigned only after every field is set. A document that is not a Channel leaves the pane
	 * unbound and only prints the current field values.
	 */
	public void setChannelSettings(Document s) 
	{
		m_csection = null;
		if (s == null) return;
		if (!(s instanceof Channel)) {
			PRINT.LN("Incorrect section:");
			Set<String> keys = fields.keySet();
			for (String key : keys) {
				FieldWrapper field = fields.get(key);
				PRINT.LN("key:" + key + " v: " + field.getValue());
			}
			return;
		}
		Set<String> keys = fields.keySet();
		for (String key: keys) {
			FieldWrapper field = fields.get(key);
			// The map's iteration order is not fixed, so the mode listener may adjust enabled
			// groups before or after other fields are filled.
			field.setValue(s.getValue(key));
		}
		m_csection = (Channel)s;
	}
}
