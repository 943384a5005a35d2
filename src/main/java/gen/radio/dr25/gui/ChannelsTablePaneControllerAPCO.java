/*
 * JavaFX controller that shows the channel-settings documents of a DocumentsStorage in an editable
 * table and writes each committed cell edit straight back into that channel's Document. Each table
 * row is a Channel that wraps one Document and converts between stored index strings and the
 * labels shown in the combo-box cells. After every edit commit the controller records
 * LAST_ACTION_CHAN_UPDATED and notifies its Observers, passing the edited Document. initialize
 * must run before setConfiguration, because it stores the resource bundle that the mode and
 * repeater lists are built from, and it binds the row list to the table. The squelch-level and
 * current-channel combos are loaded from, and written back to, the first "main_sets" document.
 */
package gen.radio.dr25.gui;

import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.gui.utils.FrequencyParser;
import gen.gui.utils.RadioGUIUtils;
import gen.radio.HelpDisplay;
import gen.radio.Radio;
import gen.radio.RadioDescriptor;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;

import belrivio.PRINT;

public class ChannelsTablePaneControllerAPCO extends Observable implements Initializable
{
	/**
	 * Codes returned by getLastAction; in this class every edit commit assigns CHAN_UPDATED, and
	 * nothing assigns CHAN_DELETED or resets the value to NO_ACTION.
	 */
	public static final int LAST_ACTION_NO_ACTION     = 0;
	public static final int LAST_ACTION_CHAN_UPDATED  = 1;
	public static final int LAST_ACTION_CHAN_DELETED  = 2;

	@FXML private TableView<Channel> tblView;
	@FXML private TableColumn<Channel, String> tbl_col_name;
	@FXML private TableColumn<Channel, String> tbl_col_frx;
	@FXML private TableColumn<Channel, String> tbl_col_ftx;
	@FXML private TableColumn<Channel, String> tbl_col_pl_rx;
	@FXML private TableColumn<Channel, String> tbl_col_pl_tx;
	@FXML private TableColumn<Channel, String> tbl_col_pow;
	@FXML private TableColumn<Channel, String> tbl_col_mode;
	@FXML private TableColumn<Channel, String> tbl_col_band;
	@FXML private TableColumn<Channel, String> tbl_col_rnac;
	@FXML private TableColumn<Channel, String> tbl_col_tnac;
	@FXML private TableColumn<Channel, String> tbl_col_rptr;
	@FXML private TableColumn<Channel, String> tbl_col_on;
	@FXML public  ComboBox<String>       sql_level;
	@FXML public  ComboBox<String>       c_channel;

	// ---- helper

	private static String subTonesValue2Idx(String value)
	{
		// indexOf returns -1 for a label that is not in the list, so an unknown tone is stored as
		// "-1".
		return Integer.toString(RadioGUIUtils.getSubTonesListDR25().indexOf(value));
	}

	private static String subTonesIdx2Value(String idx)
	{
		// stored index
		return RadioGUIUtils.idx2Value(RadioGUIUtils.getSubTonesListDR25(), idx);
	}

	// ---- class Channel for the table row contents

	public static class Channel
	{
		/**
		 * Each property mirrors one key of sec. Some are filled once in the constructor; the
		 * others are refilled from sec every time their getter is called.
		 */
		private final StringProperty id;
		private final StringProperty on_off;
		private final StringProperty name;
		private final StringProperty frx;
		private final StringProperty ftx;
		private final StringProperty power;
		private final StringProperty mode;
		private final StringProperty rx_pl_dpl;
		private final StringProperty tx_pl_dpl;
		private final StringProperty band;
		private final StringProperty rnac;
		private final StringProperty tnac;
		private final StringProperty rptr;
		private final Document sec;

		/**
		 * The document is kept, not copied, so every setter changes the stored configuration at
		 * once.
		 */
		public Channel(Document sec)
		{
			this.sec      = sec;
			id            = new SimpleStringProperty(sec.getValue("chan_id"));
			name          = new SimpleStringProperty(sec.getValue("chan_name"));
			frx           = new SimpleStringProperty(sec.getValue("rx_freq"));
			ftx           = new SimpleStringProperty(sec.getValue("tx_freq"));
			power         = new SimpleStringProperty();
			mode          = new SimpleStringProperty();
			rx_pl_dpl     = new SimpleStringProperty();
			tx_pl_dpl     = new SimpleStringProperty();
			band          = new SimpleStringProperty();
			rnac          = new SimpleStringProperty(sec.getValue("rnac"));
			tnac          = new SimpleStringProperty(sec.getValue("tnac"));
			on_off        = new SimpleStringProperty(sec.getValue("chan_on"));
			rptr          = new SimpleStringProperty(sec.getValue("chan_rptr"));
		}

		// --- basic

		public StringProperty getName() {return name;}

		public StringProperty getID() {return id;}

		public Document getConfigurationSection() {return sec;}

		/**
		 * Each setter keeps the property and the document in step. Name, frequencies and NAC
		 * values are stored as typed; the other fields are stored as list indices.
		 */
		public void setName(String n)
		{
			name.setValue(n);
			sec.setValue("chan_name", n);
		}

		public void setFrx(String f)
		{
			frx.setValue(f);
			sec.setValue("rx_freq", f);
		}

		public void setFtx(String f)
		{
			ftx.setValue(f);
			sec.setValue("tx_freq", f);
		}

		public StringProperty getFrx()
		{
			return frx;
		}

		public StringProperty getFtx()
		{
			return ftx;
		}

		public StringProperty getPower()
		{
			// Rereads "power" on every call and converts the index to its label, then returns the
			// same property object. A later direct change to the document therefore shows up the
			// next time the cell asks for its value.
			power.set(RadioGUIUtils.powIdx2Value(sec.getValue("power")));
			return power;
		}

		public void setPower(String v)
		{
			power.set(v);
			sec.setValue("power", RadioGUIUtils.powValue2Idx(v));
		}

		/**
		 * Also used for the "chan_on" key, so both fields share the off/on/auto label list, and
		 * the stored index is the position in that list.
		 */
		public static String rptrIdx2Value(String idx)
		{
			return RadioGUIUtils.idx2Value(getRptrList(), idx);
		}

		public static String rptrValue2Idx(String value)
		{
			return Integer.toString(getRptrList().indexOf(value));
		}

		public StringProperty getOn()
		{
			// The On column's combo offers only off and on, so an edit stores "0" or "1"; a stored
			// "2" would still display as the third label of the repeater list.
			on_off.set(rptrIdx2Value(sec.getValue("chan_on")));
			return on_off;
		}

		public void setOn(String on)
		{
			on_off.setValue(on);
			sec.setValue("chan_on", rptrValue2Idx(on));
		}

		public StringProperty getRptr()
		{
			rptr.set(rptrIdx2Value(sec.getValue("chan_rptr")));
			return rptr;
		}

		public void setRptr(String r)
		{
			rptr.setValue(r);
			sec.setValue("chan_rptr", rptrValue2Idx(r));
		}

		public static String modeIdx2Value(String idx)
		{
			return RadioGUIUtils.idx2Value(getModeList(), idx);
		}

		public static String modeValue2Idx(String value)
		{
			return Integer.toString(getModeList().indexOf(value));
		}

		public StringProperty getMode()
		{
			// Stored mode index 0, 1 or 2 maps to the mixed, analog and digital labels, in the
			// order getModeList builds them.
			mode.set(modeIdx2Value(sec.getValue("mode")));
			return mode;
		}

		public void setMode(String v)
		{
			mode.set(v);
			sec.setValue("mode", modeValue2Idx(v));
		}

		public StringProperty getRxPlDpl()
		{
			rx_pl_dpl.set(subTonesIdx2Value(sec.getValue("rx_pl_dpl")));
			return rx_pl_dpl;
		}

		public void setRxPlDpl(String v)
		{
			rx_pl_dpl.setValue(v);
			sec.setValue("rx_pl_dpl", subTonesValue2Idx(v));
		}

		public StringProperty getTxPlDpl()
		{
			tx_pl_dpl.set(subTonesIdx2Value(sec.getValue("tx_pl_dpl")));
			return tx_pl_dpl;
		}

		public void setTxPlDpl(String v)
		{
			tx_pl_dpl.setValue(v);
			sec.setValue("tx_pl_dpl", subTonesValue2Idx(v));
		}

		public StringProperty getBand()
		{
			band.set(RadioGUIUtils.bandsIdx2Value(sec.getValue("band")));
			return band;
		}

		public void setBand(String v)
		{
			band.set(v);
			sec.setValue("band", RadioGUIUtils.bandsValue2Idx(v));
		}

		public void  setRNAC(String v)
		{
			rnac.setValue(v);
			sec.setValue("rnac", v);
		}

		public StringProperty getRNAC()
		{
			return rnac;
		}

		public void setTNAC(String v)
		{
			tnac.setValue(v);
			sec.setValue("tnac", v);
		}

		public StringProperty getTNAC()
		{
			return tnac;
		}

		/**
		 * Returns a new property on every call instead of a field, so changes made to the returned
		 * property never reach the document; only setTxContact writes "tx_contact".
		 */
		public StringProperty getTxContact()
		{
			String id = sec.getValue("tx_contact");
			return new SimpleStringProperty(RadioGUIUtils.contactID2Name(id));
		}


		/**
		 * Converts the visible contact name to its ID before storing it; getTxContact does the
		 * reverse.
		 */
		public void setTxContact(String name)
		{
			sec.setValue("tx_contact", RadioGUIUtils.contactName2ID(name));
		}

		public StringProperty getRxList()
		{
			String id = sec.getValue("rx_list");
			return new SimpleStringProperty(RadioGUIUtils.rxListID2Name(id));
		}

		public void setRxList(String name)
		{
			sec.setValue("rx_list", RadioGUIUtils.rxListName2ID(name));
		}
	};

	/**
	 * Static, so every instance of this controller shares the bundle stored by the most recent
	 * initialize call.
	 */
	private static ResourceBundle rb=null;

	/**
	 * Created in the constructor and bound to tblView in initialize; setConfiguration refills it,
	 * and the table follows because it holds the same list.
	 */
	private final ObservableList<Channel> data;

	private DocumentsStorage storage = null;

	private int last_action = LAST_ACTION_NO_ACTION;
	public int  getLastAction(){return last_action;}


	private static ObservableList<String> mode_list=null;

	/**
	 * Builds the list once and caches it. If rb is still null at the first call, an empty list is
	 * cached and returned from then on, so this must not be called before initialize.
	 */
	public static ObservableList<String> getModeList()
	{
		if( null != mode_list)
			return mode_list;
		if( null == rb)
		{
			mode_list = FXCollections.<String>observableArrayList();
			return  mode_list;
		}

		mode_list = FXCollections.<String>observableArrayList(
			rb.getString("key.ch_mixed"), rb.getString("key.ch_analog"), rb.getString("key.ch_digital")
		);
		return mode_list;
	}

	private static ObservableList<String> rptr_list=null;
	public static ObservableList<String> getRptrList()
	{
		if( null != rptr_list)
			return rptr_list;
		if( null == rb)
		{
			rptr_list = FXCollections.<String>observableArrayList();
			return  rptr_list;
		}

		rptr_list = FXCollections.<String>observableArrayList(
			rb.getString("off"), rb.getString("on"), rb.getString("auto")
		);
		return rptr_list;
	}

	@Override
	public void initialize(URL location, ResourceBundle rb)
	{
		// Stored before anything else so that the Channel converters called by the cell value
		// factories can build their label lists.
		ChannelsTablePaneControllerAPCO.rb = rb;

   	    // Frequency limits and checker come from the current radio's descriptor and are captured
   	    // by the frequency edit handlers below.
   	    RadioDescriptor desc     = Radio.getDescriptor();
    	final int f_min					 = desc.getFreqLow();
    	final int f_max 					 = desc.getFreqHigh();
    	final RadioDescriptor.FrequencyChecker f_checker = desc.getFrequencyChecker();

 		tbl_col_name.setCellValueFactory( cellData -> cellData.getValue().getName());
 		tbl_col_name.setCellFactory(TextFieldTableCell.forTableColumn());
 		// Shared commit pattern: find the row's Channel from the edit position, write the new
 		// value through its setter, mark the action, then setChanged and notifyObservers so
 		// observers get the edited Document.
 		tbl_col_name.setOnEditCommit(evt ->
 		{
 		    final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
 		    ch.setName(evt.getNewValue());
 		    last_action = LAST_ACTION_CHAN_UPDATED;
 		    setChanged();
 		    notifyObservers(ch.getConfigurationSection());
 		});


 		tbl_col_frx.setCellValueFactory(cellData -> cellData.getValue().getFrx());
 		tbl_col_frx.setCellFactory(TextFieldTableCell.forTableColumn());
 		tbl_col_frx.setOnEditCommit(evt ->
 		{
			// will be changed, if new value is illegal
 		    final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
 		    // Fallback value: if parsing or checking throws IllegalArgumentException, the channel
 		    // gets the lowest frequency of the radio as a plain integer string.
 		    String f = Integer.toString(f_min);
 		    try
 		    {
	 		    // toHz parses the typed text within the radio's limits, check may adjust the
	 		    // value, and the result is cast to int and formatted in Hz, so any fraction of a
	 		    // hertz is dropped.
	 		    double hz = FrequencyParser.toHz(evt.getNewValue(), f_min, f_max);
	 		    hz        = f_checker.check(hz);
	 		    f         = FrequencyParser.hzToFormat(FrequencyParser.HZ, (int)hz);
 		    }
 		    catch( IllegalArgumentException e)
 		    {
 		    	// keep the lowest frequency
 		    }
 		   // Setting "0" first makes the property change even when f equals its current value, so
 		   // the cell always redraws the corrected text instead of keeping what the user typed.
 		   ch.setFrx("0");
 		   ch.setFrx(f);
 		   last_action = LAST_ACTION_CHAN_UPDATED;
 		   setChanged();
 		   notifyObservers(ch.getConfigurationSection());
 		});

 		tbl_col_ftx.setCellValueFactory(cellData -> cellData.getValue().getFtx());
 		tbl_col_ftx.setCellFactory(TextFieldTableCell.forTableColumn());
 		tbl_col_ftx.setOnEditCommit(evt ->
 		{
			// will be changed, if new value is illegal
 		    final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
 		    String f = Integer.toString(f_min);
 		    try
 		    {
	 		    double hz = FrequencyParser.toHz(evt.getNewValue(), f_min, f_max);
	 		    hz        = f_checker.check(hz);
	 		    f         = FrequencyParser.hzToFormat(FrequencyParser.HZ, (int)hz);
 		    }
 		    catch( IllegalArgumentException e)
 		    {
 		    	// keep the lowest frequency
 		    }
 		   // Same two-step write as the receive frequency, for the same reason.
 		   ch.setFtx("0");
 		   ch.setFtx(f);
 		   last_action = LAST_ACTION_CHAN_UPDATED;
 		   setChanged();
 		   notifyObservers(ch.getConfigurationSection());
 		});



		// Reused for each combo column; every column keeps the list it was given, so reassigning
		// the variable later does not affect earlier columns.
		ObservableList<String> d_list;// data for combo boxes

		// Pl/Dpl.Rx values
		d_list = RadioGUIUtils.getSubTonesListDR25();

		tbl_col_pl_rx.setCellValueFactory( cellData -> cellData.getValue().getRxPlDpl());
		// The receive and transmit tone columns share one list, and both store the position of the
		// chosen label in that list.
		tbl_col_pl_rx.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
		tbl_col_pl_rx.setOnEditCommit(evt ->
 		{
 		    final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
 		    ch.setRxPlDpl(evt.getNewValue());
 		    last_action = LAST_ACTION_CHAN_UPDATED;
 		    setChanged();
 		    notifyObservers(ch.getConfigurationSection());
 		});

		// Pl/Dpl.Tx values
		tbl_col_pl_tx.setCellValueFactory( cellData -> cellData.getValue().getTxPlDpl());
		tbl_col_pl_tx.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
		tbl_col_pl_tx.setOnEditCommit(evt ->
 		{
 		    final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
 		    ch.setTxPlDpl(evt.getNewValue());
 		    last_action = LAST_ACTION_CHAN_UPDATED;
 		    setChanged();
 		    notifyObservers(ch.getConfigurationSection());
 		});

 		//power

		tbl_col_pow.setCellValueFactory( cellData -> cellData.getValue().getPower());
		tbl_col_pow.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getPowList()));
		tbl_col_pow.setOnEditCommit(evt ->
		{
			final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
			ch.setPower(evt.getNewValue());
			last_action = LAST_ACTION_CHAN_UPDATED;
			setChanged();
			notifyObservers(ch.getConfigurationSection());
		});

 		// mode values

		tbl_col_mode.setCellValueFactory( cellData -> cellData.getValue().getMode());

		// Same labels in the same order as getModeList, which setMode uses for indexOf; if the two
		// orders differed, a chosen label would be stored as the wrong index.
		d_list = FXCollections.<String>observableArrayList(
			rb.getString("key.ch_mixed"), rb.getString("key.ch_analog"), rb.getString("key.ch_digital")
		);

		tbl_col_mode.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
		tbl_col_mode.setOnEditCommit(evt ->
		{
			final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
			ch.setMode(evt.getNewValue());
			last_action = LAST_ACTION_CHAN_UPDATED;
			setChanged();
			notifyObservers(ch.getConfigurationSection());
		});

		// rptr values

		tbl_col_rptr.setCellValueFactory( cellData -> cellData.getValue().getRptr());

		// Same order as getRptrList, so for example choosing "auto" stores index 2.
		d_list = FXCollections.<String>observableArrayList(
			rb.getString("off"), rb.getString("on"), rb.getString("auto")
		);

		tbl_col_rptr.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
		tbl_col_rptr.setOnEditCommit(evt ->
		{
			final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
			ch.setRptr(evt.getNewValue());
			last_action = LAST_ACTION_CHAN_UPDATED;
			setChanged();
			notifyObservers(ch.getConfigurationSection());
		});

		// on values

		tbl_col_on.setCellValueFactory( cellData -> cellData.getValue().getOn());

		// Only the first two repeater labels are offered, so this column can store index 0 or 1
		// and never 2.
		d_list = FXCollections.<String>observableArrayList(
			rb.getString("off"), rb.getString("on")
		);

		tbl_col_on.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
		tbl_col_on.setOnEditCommit(evt ->
		{
			final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
			ch.setOn(evt.getNewValue());
			last_action = LAST_ACTION_CHAN_UPDATED;
			setChanged();
			notifyObservers(ch.getConfigurationSection());
		});

		// band values

    	tbl_col_band.setCellValueFactory( cellData -> cellData.getValue().getBand());
		//noinspection unchecked
		tbl_col_band.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getBandsList()));
		tbl_col_band.setOnEditCommit(evt ->
 		{
 		    final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
 		    ch.setBand(evt.getNewValue());
 		    last_action = LAST_ACTION_CHAN_UPDATED;
 		    setChanged();
 		    notifyObservers(ch.getConfigurationSection());
 		});

		// rnac values

 		tbl_col_rnac.setCellValueFactory( cellData -> cellData.getValue().getRNAC());
		tbl_col_rnac.setCellFactory(TextFieldTableCell.forTableColumn());
		// NAC edits are read as hexadecimal and accepted from 1 to 4095. For example "f7e" parses
		// to 3966 and is stored as "F7E"; "1000" parses to 4096 and is rejected.
		tbl_col_rnac.setOnEditCommit(evt ->
 		{
 			// will be changed, if new value is illegal
		    final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
		    // Rejected values, and text that does not parse (which throws NumberFormatException
		    // and is caught below), are all replaced by this default.
		    String new_val = "293"; // the default value
		    try
		    {
		    		String v = evt.getNewValue();
		    		int v_int = Integer.parseInt(v, 16);
		    		if( 0 == v_int ||  4096 <= v_int)
		    			PRINT.LN("Illegal val: " + v);
		    		else
		    			new_val = v.toUpperCase();
		    }
		    catch( Exception ex) // number format, range, etc.
		    {
		    		ex.printStackTrace();
		    }
		    ch.setRNAC(new_val);
		    last_action = LAST_ACTION_CHAN_UPDATED;
		    setChanged();
		    notifyObservers(ch.getConfigurationSection());
 		});

		// tnac values

 		tbl_col_tnac.setCellValueFactory( cellData -> cellData.getValue().getTNAC());
		tbl_col_tnac.setCellFactory(TextFieldTableCell.forTableColumn());
		// Same rules and default as the receive NAC.
		tbl_col_tnac.setOnEditCommit(evt ->
 		{
 			// will be changed, if new value is illegal
		    final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
		    String new_val = "293"; // the default value
		    try
		    {
		    		String v = evt.getNewValue();
		    		int v_int = Integer.parseInt(v, 16);
		    		if( 0 == v_int ||  4096 <= v_int)
		    			PRINT.LN("Illegal val: " + v);
		    		else
		    			new_val = v.toUpperCase();
		    }
		    catch( Exception ex) // number format, range, etc.
		    {
		    		ex.printStackTrace();
		    }
		    ch.setTNAC(new_val);
		    last_action = LAST_ACTION_CHAN_UPDATED;
		    setChanged();
		    notifyObservers(ch.getConfigurationSection());
 		});

		// Binds the row list created in the constructor; later refills in setConfiguration appear
		// without rebinding.
		tblView.setItems(data);

	    // sql level
  		d_list = FXCollections.<String>observableArrayList("0","1","2","3","4","5","6","7","8","9");
       sql_level.setItems(d_list);
   	 HelpDisplay.addHelp(sql_level, "help.sql_level_dr25");

  		// current channel
  		d_list = FXCollections.<String>observableArrayList("1","2","3","4","5","6","7","8");
       c_channel.setItems(d_list);
		HelpDisplay.addHelp(c_channel,"help.current_ch_dr25");
	}

	public ChannelsTablePaneControllerAPCO()
	{
		// Created here so that the list exists before initialize binds it to the table.
		data = FXCollections.<Channel>observableArrayList();
	}

	/**
	 * A null storage is remembered and the method returns without clearing the rows already shown.
	 */
	public void setConfiguration(DocumentsStorage c)
	{
		storage = c;
		if( null == c)
			return;
		Set<Document> channs = storage.getDocuments("chan_setts");
		// Clears old rows first so that loading a second configuration does not append to the
		// first one.
		data.clear();
		for( Document cs : channs)
		{
			data.add(new Channel(cs));
		}

		Set<Document> main_setts = storage.getDocuments("main_sets");
		if( ! main_setts.isEmpty())
		{
	  		// Takes the first document in the set's iteration order as the main settings.
	  		Document cs = (Document) main_setts.toArray()[0];
	       // Selects by item text for the squelch level but by index for the channel, which
	       // matches how each combo's stored value is read back.
	       sql_level.getSelectionModel().select(cs.getValue("sql_level"));
	       c_channel.getSelectionModel().select(Integer.parseInt(cs.getValue("current_channel")));
		}
	}

	/**
	 * Handler for both combos: stores the selected index as a string in the first main-settings
	 * document. Unlike table edits, it neither changes last_action nor notifies observers, and it
	 * writes nothing when there is no main-settings document.
	 */
	@FXML
	public void onChangeAction(ActionEvent event)
	{
		Object src = event.getSource();
		Set<Document> main_setts = storage.getDocuments("main_sets");
		if( main_setts.isEmpty())
			return;
 		Document cs = (Document) main_setts.toArray()[0];

		if( src == sql_level)
		{
			// With no selection, getSelectedIndex returns -1, so "-1" would be stored.
			String newValue = ""+sql_level.getSelectionModel().getSelectedIndex();
			cs.setValue("sql_level",newValue);
		}
		else if( src == c_channel)
		{
			String newValue = ""+c_channel.getSelectionModel().getSelectedIndex();
			cs.setValue("current_channel",newValue);
		}
	}
}
