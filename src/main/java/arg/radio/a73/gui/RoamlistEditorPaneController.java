/*
 * Edits one roamlist document in a DocumentsStorage and the digital channel that stands for it.
 * setConfiguration must run after initialize: it finds or creates the roamlist with the given ID,
 * fills the two tables, then finds or creates a mode "2" channel whose roam_list holds that ID and
 * loads its settings into the combo boxes. After that, the add and remove buttons rewrite the
 * roamlist member slots. Each name edit writes the roamlist name and the channel name and notifies
 * observers. Each combo box change is written straight into that channel.
 */
package arg.radio.a73.gui;

import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.configurations.documents.Channel;
import gen.configurations.documents.Roamlist;
import gen.gui.utils.FrequencyParser;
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
import java.util.Objects;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import belrivio.PRINT;

public class RoamlistEditorPaneController extends Observable implements Initializable {
	private static final int LIST_NAME_MAX_LEN=16;
	
	/**
	 * Row model for both tables; each getter re-reads the value from the wrapped Channel before
	 * returning the property, so a cell shows the channel's current name even if it changed after
	 * the row was built.
	 */
	private static class ChannelStorage{
		private final Channel sec;
		private final StringProperty name;
		private final StringProperty id;
		public ChannelStorage(Channel sec) {
			this.sec = sec;
			name = new SimpleStringProperty(sec.getValue("chan_name"));
			id = new SimpleStringProperty(sec.getValue("chan_id"));
		}
		public StringProperty getName() {
			name.set(sec.getValue("chan_name") );
			return name;
		}
		public StringProperty getID() {
			id.set(sec.getValue("chan_id") );
			return id;
		}
	}
	
	/**
	 * Binds one combo box to one configuration key of the meta channel: setValue loads a stored
	 * string into the control, and getValue turns the current selection back into the stored form.
	 */
	private static abstract class FieldWrapper{
		private final String confKey;
		public FieldWrapper(String confKey) {
			this.confKey = confKey;
		}
		public String getConfKey() {
			return confKey;
		}
		abstract void setValue(String v);
		abstract String getValue();
		abstract Control getField();
	}
	
	private class TxContactComboBoxWrapper extends FieldWrapper{
		private final ComboBox<String> cb;
		
		public TxContactComboBoxWrapper(ComboBox<String> cb,String confKey) {
			super(confKey);
			this.cb = cb;
		}
		/**
		 * Maps a contact ID to an item index through RadioGUIUtils.contactID2Idx; a negative or
		 * too large index selects the first item, a null ID leaves the box as it is, and a
		 * NumberFormatException is only logged.
		 */
		@Override
		public void setValue(String id) {
			if(id == null) {
				return;
			}
			try {
				List<String> values = cb.getItems();
				int v_Idx = RadioGUIUtils.contactID2Idx(id);
				if( v_Idx < 0 ) {
					cb.setValue(values.get(0));
					return;
				}
				if( v_Idx < values.size()) {
					cb.setValue(values.get(v_Idx));
				}
				else {
					cb.setValue(values.get(0));
				}
			}
			catch(NumberFormatException ex) {
				RoamlistEditorPaneController.this.log.log(Level.INFO,"Error value: "+id);
			}			
		}

		/**
		 * Stores the position of the selected item converted back to a contact ID; lastIndexOf
		 * yields -1 when the value is not among the items, and that -1 is what gets converted.
		 */
		@Override
		public String getValue() {
			List<String> v = cb.getItems();
			int idx = v.lastIndexOf(cb.getValue());
			return RadioGUIUtils.contactIdx2ID(Integer.toString(idx));
		}

		@Override
		public Control getField() {
			return cb;
		}

	}	
	private class ComboBoxWrapper extends FieldWrapper{
		private final ComboBox<String> cb;
		
		public ComboBoxWrapper(ComboBox<String> cb,String confKey) {
			super(confKey);
			this.cb = cb;
		}
		/**
		 * Here the stored value is the item index itself: "2" selects the third item, a negative
		 * index leaves the selection unchanged, and an index past the end or an unparseable string
		 * selects the first item.
		 */
		@Override
		public void setValue(String v) {
			if(v == null) {
				return;
			}
			List<String> values = cb.getItems();
			try {
				int v_Idx = Integer.parseInt(v);
				if( v_Idx < 0 ) {
					return;
				}
				if( v_Idx < values.size()) {
					cb.setValue(values.get(v_Idx));
				}
				else {
					cb.setValue(values.get(0));
				}
			}
			catch(NumberFormatException ex) {
				RoamlistEditorPaneController.this.log.log(Level.INFO,"Error value: "+v);
				cb.setValue(values.get(0));
			}			
		}

		@Override
		public String getValue() {
			List<String> v = cb.getItems();
			return Integer.toString(v.lastIndexOf(cb.getValue()));
		}

		@Override
		public Control getField() {
			return cb;
		}
	}
	
	private class RxListComboBoxWrapper extends FieldWrapper{
		private final ComboBox<String> cb;
		
		public RxListComboBoxWrapper(ComboBox<String> cb,String confKey) {
			super(confKey);
			this.cb = cb;
		}
		/**
		 * Same scheme as the contact wrapper but through rxListId2Idx, except that a negative
		 * index leaves the selection unchanged instead of choosing the first item.
		 */
		@Override
		public void setValue(String list_id) {
			PRINT.LN("setValue("+list_id+");");
			if(list_id == null) {
				return;
			}
			try {
				List<String> values = cb.getItems();
				int v_Idx = RadioGUIUtils.rxListId2Idx(list_id);
				if( v_Idx < 0 ) {
					return;
				}
				if( v_Idx < values.size()) {
					cb.setValue(values.get(v_Idx));
				}
				else {
					cb.setValue(values.get(0));
				}
			}
			catch(NumberFormatException ex) {
				RoamlistEditorPaneController.this.log.log(Level.INFO,"Error value: "+list_id);
			}			
		}
		@Override
		public String getValue() {
			List<String> v = cb.getItems();
			PRINT.LN("getValue():"+cb.getValue());
			int idx = v.lastIndexOf(cb.getValue());
			return RadioGUIUtils.rxListIdx2ID(Integer.toString(idx));
		}
		@Override
		public Control getField() {
			return cb;
		}
	}	
	
	/**
	 * Adapts the encryption key wrapper of ChannelSettingsPaneController to FieldWrapper by
	 * forwarding every call; only the configuration key is kept here.
	 */
	private static class ComboBoxWrapperEncKeyID extends FieldWrapper{
		private final ChannelSettingsPaneController.ComboBoxWrapperEncKeyID impl;
		
		public ComboBoxWrapperEncKeyID(ComboBox<String> cb,String confKey) {
			super(confKey);
			impl = new ChannelSettingsPaneController.ComboBoxWrapperEncKeyID(cb);
		}
		
		@Override
		public void setValue(String v) {
			impl.setValue(v);		
		}
		
		@Override
		public String getValue() {
			return impl.getValue();
		}
		
		@Override
		public Control getField() {
			return impl.getField();
		}
	}	
	
	final Logger log = Logger.getLogger(RoamlistEditorPaneController.class.getName());
	
	@FXML private TableView<ChannelStorage> all_channels_tbl_view;
	@FXML private TableColumn<ChannelStorage, String> all_channels_tbl_col;
	
	@FXML private TableView<ChannelStorage> added_channels_tbl_view;
	@FXML private TableColumn<ChannelStorage, String> added_channels_tbl_col;
	
	@FXML private TextField list_name;
	@FXML private TextField list_id_field;

	@FXML public ComboBox<String> digital_rx_list_selector;
	@FXML public ComboBox<String> digital_tx_contact_selector;
	@FXML public ComboBox<String> tot_selector;
	@FXML private ComboBox<String> enc_key_selector;
	@FXML public ComboBox<String> digital_enc_level_selector;

	@FXML public  Label digital_enc_level_label; 
	
	/**
	 * Working set replaced by each setConfiguration call: the storage, the roamlist being edited
	 * and its meta channel.
	 */
	private DocumentsStorage storage = null;
	private Roamlist selected_list;
	private Channel meta_channel;
	private int list_id=0;
	
	private final ObservableList<ChannelStorage> all_channels_data ;
	private final ObservableList<ChannelStorage> added_channels_data;
	/**
	 * One wrapper per editable meta channel key; as a HashSet, the order in which loops visit the
	 * wrappers is not fixed.
	 */
	private final HashSet<FieldWrapper> fields = new HashSet<>();
	
	
	public RoamlistEditorPaneController() {
		all_channels_data = FXCollections.observableArrayList();
		added_channels_data = FXCollections.observableArrayList();
	}
	
	
	/**
	 * Shows the channel's name, frequencies, color codes and time slot in the help area, where a
	 * stored ts of "0" is displayed as 1 and any other value as 2. RX list and TX contact lines
	 * are added only when their IDs map to an index of 0 or more; a null row clears the text.
	 */
	private static void showChannelHelp(ChannelStorage ch, ResourceBundle rb) {
		if(ch != null && ch.sec != null) {
			String ch_settings = ch.sec.get("chan_name")+"\r\n\r\n";
			ch_settings = ch_settings + rb.getString("key.tbl.rx")+":\t\t\t"+ch.sec.get("rx_freq")+"\r\n";
			ch_settings = ch_settings + rb.getString("key.tbl.tx")+":\t\t\t"+ch.sec.get("tx_freq")+"\r\n";
			ch_settings = ch_settings + rb.getString("key.rx_cc_label_text")+"\t\t"+ch.sec.get("rx_cc")+"\r\n";
			ch_settings = ch_settings + rb.getString("key.tx_cc_label_text")+"\t\t\t"+ch.sec.get("tx_cc")+"\r\n";
			ch_settings = ch_settings + rb.getString("key.tbl.ts")+":\t\t\t\t"+(("0".contentEquals(ch.sec.get("ts")))?"1":"2")+"\r\n";
			int v_Idx = RadioGUIUtils.rxListId2Idx(ch.sec.get("rx_list"));
			if( v_Idx >=0 ) {
				ch_settings = ch_settings + rb.getString("key.tbl.rx_list")+":\t\t"+ RadioGUIUtils.getRxListsNames().get(v_Idx) + "\r\n";
			}
			v_Idx = RadioGUIUtils.contactID2Idx(ch.sec.get("tx_contact"));
			if( v_Idx >=0 ) {
				ch_settings = ch_settings + rb.getString("key.tbl.tx_contact")+":\t\t"+ RadioGUIUtils.getContactNameList().get(v_Idx) + "\r\n";
			}
			
			
			HelpDisplay.setText(ch_settings);
		}
		else {
			HelpDisplay.setText("");
		}
	}
	
	@Override
	public void initialize(URL location, ResourceBundle rb) {
		
		// The roamlist name is written only while a list is loaded, and the channel name only
		// while both the list and its meta channel are loaded.
		list_name.setTextFormatter(new LengthLimitTextFormatter(LIST_NAME_MAX_LEN));
		list_name.textProperty().addListener((observable, oldValue, newValue) -> {
			if(selected_list != null) {
				selected_list.setValue("roamlist_name", list_name.getText());
			}
			setChanged();
			notifyObservers();
			
			if(meta_channel != null && selected_list != null) {
				meta_channel.setValue("chan_name", newValue);
			}
		});
		
		all_channels_tbl_col.setCellValueFactory(cellData -> cellData.getValue().getName());
		added_channels_tbl_col.setCellValueFactory(cellData -> cellData.getValue().getName());
		all_channels_tbl_view.setItems(all_channels_data);
		added_channels_tbl_view.setItems(added_channels_data);
		
		all_channels_tbl_view.getSelectionModel().selectedItemProperty().addListener((e)->{
			ChannelStorage channelStorage = all_channels_tbl_view.getSelectionModel().getSelectedItem();
			showChannelHelp(channelStorage,rb);
		} );
		
		added_channels_tbl_view.getSelectionModel().selectedItemProperty().addListener((e)->{
			ChannelStorage channelStorage = added_channels_tbl_view.getSelectionModel().getSelectedItem();
			showChannelHelp(channelStorage,rb);
		} );
		
		ObservableList<String> d_list = RadioGUIUtils.getContactNameList();
		digital_tx_contact_selector.setItems(d_list);
		HelpDisplay.addHelp(digital_tx_contact_selector,"help.tx_cont");
		
		d_list = RadioGUIUtils.getRxListsNames();
		digital_rx_list_selector.setItems(d_list);
		HelpDisplay.addHelp(digital_rx_list_selector,"help.rx_list");
		
		d_list = RadioGUIUtils.getTotList();
		tot_selector.setItems(d_list);
		HelpDisplay.addHelp(tot_selector,"help.tot");

		d_list = RadioGUIUtils.getKeyIDList(); 
		enc_key_selector.setItems(d_list);
		HelpDisplay.addHelp(enc_key_selector,"help.enc_key");

		digital_enc_level_selector.setItems(FXCollections.observableArrayList("1","2"));
		digital_enc_level_selector.getSelectionModel().select(0);
		HelpDisplay.addHelp(digital_enc_level_selector,"help.enc_level");
		
		// The encryption level selector is only offered when an "EP" file exists in the working directory
		if(Files.notExists(Paths.get("EP"))) {
			((Pane)digital_enc_level_selector.getParent()).getChildren().remove(digital_enc_level_selector);
			((Pane)digital_enc_level_label.getParent()).getChildren().remove(digital_enc_level_label);			
		}
		// Wrappers are built after the optional removal above, so enc_level stays bound even when
		// its selector is no longer on screen.
		fields.add(new TxContactComboBoxWrapper(digital_tx_contact_selector, "tx_contact"));
		fields.add(new RxListComboBoxWrapper(digital_rx_list_selector, "rx_list"));
		fields.add(new ComboBoxWrapper(tot_selector, "tot"));
		fields.add(new ComboBoxWrapperEncKeyID(enc_key_selector, "enc_key"));
		fields.add(new ComboBoxWrapper(digital_enc_level_selector, "enc_level"));

		// Every selection change is written to the meta channel at once; while no meta channel is
		// loaded, changes are dropped.
		for(FieldWrapper field:fields) {
			Control o = field.getField();
			if(o instanceof ComboBox<?>) {
				ComboBox<?> cb = (ComboBox<?>) o;
				cb.valueProperty().addListener((observable, oldValue, newValue) -> {
					Document ret = meta_channel;
					if( ret != null) {
						ret.setValue(field.getConfKey(), field.getValue());
					}
				});
			}
		}
	}

	/**
	 * True when any of the MAX_NOF_MEMBERS member slots holds exactly this channel ID; requires
	 * selected_list to be set.
	 */
	private boolean isAdded(String id) {
		for(int i=0;i<Roamlist.MAX_NOF_MEMBERS;++i) {
			String key = Roamlist.memberKey(i);
			String id_str = selected_list.getValue(key);
			if(id_str != null && id_str.equals(id)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Picks the first Roamlist whose roamlist_id parses to list_id, skipping other document types
	 * and unparseable IDs. With no match a new roamlist is created and saved; if creation returns
	 * null, selected_list stays null and setConfiguration stops there.
	 */
	private void findListConfSection() {
		selected_list = null;
		Set<Document> lists = storage.getDocuments("roamlist");
		for(Document list: lists) {
			try {
				int id = Integer.parseInt(list.getValue("roamlist_id"));
				if(id != list_id || !(list instanceof Roamlist)) {
					continue;
				}
				selected_list = (Roamlist) list;
			}
			catch(NumberFormatException e) {
				continue;
			}
			break;
		}
		if(null == selected_list) {
			selected_list = Roamlist.newConfigurationSection(storage);
			if(null == selected_list) {
				return;
			}
			storage.saveDocument(selected_list);
		}	
		selected_list.checkConsistency(storage);
	}
	
	/**
	 * Finds the mode "2" channel whose roam_list equals my_id (-1 when the key is absent) and
	 * renames it after the roamlist; otherwise a new channel is created, initialized, switched on,
	 * tied to this list and saved. Each wrapper then loads the channel's stored value, and every
	 * selection that actually changes fires the listener from initialize, which writes the
	 * wrapper's own form of it back to the same channel.
	 */
	private void findMetaChannelConfSection(int my_id) {
		Set<Document> channels = storage.getDocuments("chan_setts");
		meta_channel = null;
 
		for(Document cs:channels) {
			if(!(cs instanceof Channel)) {
				continue;
			}
			String digital = cs.getValue("mode");
			if(!"2".equalsIgnoreCase(digital) ) {
				continue;
			}
			int ch_lid = cs.getValueInt("roam_list",-1);
			if(ch_lid==my_id) {
				cs.setValue("chan_name",selected_list.getValue("roamlist_name"));
				meta_channel = (Channel)cs;
				break;
			}			
		}

		if(meta_channel == null) {
			meta_channel = Objects.requireNonNull(Channel.newConfigurationSection(storage));
			meta_channel.init();

			meta_channel.setValue("chan_name",selected_list.getValue("roamlist_name"));
			meta_channel.setValue("chan_on","1");
			meta_channel.setValue("mode","2");
			meta_channel.setValue("roam_list",Integer.toString(my_id));			
			storage.saveDocument(meta_channel);
		}
		
		for(FieldWrapper field:fields ) {
			field.setValue(meta_channel.getValue(field.getConfKey()));
		}
	}
	
	/**
	 * Candidates are mode "1" channels whose RX and TX frequencies parse to different values.
	 * Those not in a member slot go to the left table; the right table is rebuilt in slot order
	 * from the lookup map, so a slot ending in "-1" or naming no candidate shows nothing.
	 */
	private void fillTables() {
		Set<Document> channels = storage.getDocuments("chan_setts");
		all_channels_data.clear();
		added_channels_data.clear();

		Map<String, Channel> lookup = new HashMap<>();
		for(Document cs:channels) {
			if(!(cs instanceof Channel)) {
				continue;
			}
			String digital = cs.getValue("mode");
			if(!"1".equalsIgnoreCase(digital) ) {
				continue;
			}
			
			String rx_freq =cs.getValue("rx_freq");
			String tx_freq=cs.getValue("tx_freq");
			
			double rx_freq_int = FrequencyParser.toHz(rx_freq);
			double tx_freq_int = FrequencyParser.toHz(tx_freq);
			
            if(rx_freq_int == tx_freq_int) continue;			

			String ch_id = cs.getValue("chan_id");
			lookup.put(ch_id, (Channel)cs);
			if(!isAdded(ch_id)) {
				ChannelStorage channelStorage = new ChannelStorage((Channel)cs);
				all_channels_data.add(channelStorage);
			}
		}
		for(int i=0;i<Roamlist.MAX_NOF_MEMBERS;++i) {
			String key = Roamlist.memberKey(i);
			String id_str = selected_list.getValue(key);
			if(id_str != null && !id_str.endsWith("-1")) {
				Channel cs = lookup.get(id_str);
				if(null != cs) {
					ChannelStorage channelStorage = new ChannelStorage(cs);
					added_channels_data.add(channelStorage);	
				}
			}
		}
	}
	
	/**
	 * Clears meta_channel first so that setting the name text below cannot rename the previous
	 * list's channel, and sets list_id before findListConfSection, which searches by it. With a
	 * null storage, the previous roamlist and list ID are kept.
	 */
	public void setConfiguration(DocumentsStorage c,int list_id) {
		meta_channel = null;
		this.storage = c;
		HelpDisplay.setText("");
		if(null == storage) return;
		this.list_id = list_id;
		findListConfSection();
		if(null == selected_list) return;		
		fillTables();
		// Fires the name listener, which writes the same name back to the roamlist and notifies
		// observers.
		list_name.setText(selected_list.getValue("roamlist_name"));
		list_id_field.setText(Integer.toString(list_id));
		findMetaChannelConfSection(list_id);
	}
	
	public String getListName() {
		return list_name.getText();
	}
	
	public int getListID() {
		return list_id;
	}
	
	/**
	 * Refuses an ID already present in any slot, otherwise stores it in the first slot that is
	 * null or "-1"; returns false when all slots are taken.
	 */
	private boolean addIDToSelectedList(String id) {
		for(int i=0;i<Roamlist.MAX_NOF_MEMBERS;++i) {
			String id_str = selected_list.getValue(Roamlist.memberKey(i));
			if(id_str != null && id_str.equals(id)  ) {
				return false;
			}
		}
		for(int i=0;i<Roamlist.MAX_NOF_MEMBERS;++i) {
			String key = Roamlist.memberKey(i);
			String id_str = selected_list.getValue(key);
			if(id_str == null 
					||  id_str.equals("-1") ) {
				selected_list.setValue(key,id);
				return true;
			}
		}	
		return false;
	}
	
	/**
	 * Marks the first slot holding the ID as empty with "-1" and reruns the roamlist consistency
	 * check against storage.
	 */
	private boolean removeIDFromSelectedList(String id ) {
		for(int i=0;i<Roamlist.MAX_NOF_MEMBERS;++i) {
			String id_str = selected_list.getValue(Roamlist.memberKey(i));
			if(id_str != null && id_str.equals(id)) {
				String key = Roamlist.memberKey(i);
				selected_list.setValue(key,"-1");
				selected_list.checkConsistency(storage);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The row moves between tables only after the roamlist accepted the change, so a duplicate or
	 * a full list leaves both tables untouched.
	 */
	@FXML
	public void addToList(ActionEvent event) {
		ChannelStorage selected = all_channels_tbl_view.getSelectionModel().getSelectedItem();
		if(null!= selected && addIDToSelectedList(selected.getID().get()) ) {
			all_channels_data.remove(selected);
			added_channels_data.add(selected);			
		}
	}
	
	@FXML
	public void delFromList(ActionEvent event) {
		ChannelStorage selected = added_channels_tbl_view.getSelectionModel().getSelectedItem();
		if(null!= selected && removeIDFromSelectedList(selected.getID().get()) ) {
			all_channels_data.add(selected);
			added_channels_data.remove(selected);			
		}
	}
}
