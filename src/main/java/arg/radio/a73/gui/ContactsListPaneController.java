/*
 * Manages a radio's contact list in a JavaFX table, with each row backed by a stored contact
 * document. setConfiguration loads the "cont_setts" documents into the observable list the table
 * shows. add_contact_action checks the input fields, creates and saves a new document, and appends
 * a row. A row's context menu deletes the document, removes it from other lists and notifies
 * observers. Contact getters read from the backing document on every call, so the table reflects
 * the current stored values.
 */
package arg.radio.a73.gui;

import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.gui.utils.DmrIdTextFormatter;
import gen.gui.utils.LengthLimitTextFormatter;
import gen.gui.utils.RadioGUIUtils;
import gen.radio.HelpDisplay;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class ContactsListPaneController extends Observable implements Initializable {

	/**
	 * Contact data
	 */
	static public class Contact {
		/**
		 * Backing document, which holds the source values for all three properties.
		 */
		private final Document sec;
		private final StringProperty cont_name;
		private final StringProperty cont_id;
		/**
		 * Shared by getTypePrefix and getType, so calling one overwrites the text the other last
		 * set.
		 */
		private final StringProperty cont_type;
		
		public Contact(Document sec) {
			this.sec = sec;
		
			this.cont_name = new SimpleStringProperty(sec.getValue("cont_name"));
			this.cont_id = new SimpleStringProperty(sec.getValue("cont_id"));
			this.cont_type = new SimpleStringProperty(sec.getValue("cont_type"));
		}
		
		public Document getConfigurationSection() {
			return this.sec;
		}
		
		/**
		 * Re-reads the document on each call, so a refreshed cell shows edits made to the document
		 * after this Contact was built.
		 */
		public StringProperty getName() {
			cont_name.set(sec.getValue("cont_name"));			
			return cont_name;
		}
		public StringProperty getID() {
			cont_id.set(sec.getValue("cont_id"));
			return cont_id;
		}
		public StringProperty getTypePrefix() {
			String type = sec.getValue("cont_type");
			// A missing type or "0" gives "G", and any other value gives "I"; for example, "1"
			// gives "I".
			if(type != null && !"0".equals(type)) 
				cont_type.set("I");
			else cont_type.set("G"); 
			return cont_type;
		}
		/**
		 * Uses the static bundle set in initialize, so it must not be called before the controller
		 * has been initialized.
		 */
		public StringProperty getType() {
			String type = sec.getValue("cont_type");
			if((type == null) || ("0".equals(type))) 
				cont_type.set(rb.getString("key.grp_call"));
			else cont_type.set(rb.getString("key.indv_call"));
			return cont_type;
		}
	}
	
	
	/**
	 * Passed to LengthLimitTextFormatter to cap the new-contact name field.
	 */
	private static final int CONT_NAME_MAX_LEN = 16;
	/**
	 * Static so that the nested static Contact class can localize type labels; the last
	 * initialized controller sets it.
	 */
	private static ResourceBundle rb;
	
	@FXML
	TableView<Contact> cont_tbl;
	
	@FXML
	TableColumn<Contact, String> name_col;

	@FXML
	TableColumn<Contact, String> type_col;
	
	@FXML
	TableColumn<Contact, String> id_col;
	
	@FXML
	ComboBox<String> new_contact_type;
	
	@FXML
	TextField new_contact_id;

	@FXML
	TextField new_contact_name;
	
	/**
	 * Set as the table's items in initialize, so adding to or clearing this list updates the table
	 * directly.
	 */
	private final ObservableList<Contact> data; 
	
	public ContactsListPaneController() {
		data = FXCollections.observableArrayList();
	}

	/**
	 * Initializes the controller class.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		ContactsListPaneController.rb = rb;
		
        HelpDisplay.addHelp(new_contact_type, "help.contact_type");
        HelpDisplay.addHelp(new_contact_id, "help.contact_id");
        HelpDisplay.addHelp(new_contact_name, "help.contact_name");
        
        name_col.setCellValueFactory(cellData -> cellData.getValue().getName());
        type_col.setCellValueFactory(cellData -> cellData.getValue().getType());
        id_col.setCellValueFactory(cellData -> cellData.getValue().getID());
        
        /**
         * Removal context menu for rows 
         */
        cont_tbl.setRowFactory(
        		tableView -> {
        			// Each row gets its own menu, and the handler reads row.getItem() when
        			// clicked, so it acts on whatever contact the row shows at that moment.
        			final TableRow<Contact> row = new TableRow<>();
        			final ContextMenu contextMenu = new ContextMenu();
        			
        			final MenuItem removeMenuItem = new MenuItem(rb.getString("key.remove_channel"));
        			removeMenuItem.setOnAction(event -> {
        				Contact cont = row.getItem();
        				Document cs = cont.getConfigurationSection();
        				
        				// The document is removed from storage before other lists drop their
        				// references to it, and the contact list refresh comes after both.
        				storage.removeDocument(cont.getConfigurationSection());
        				cont_tbl.getItems().remove(cont);
        				
        				RadioGUIUtils.removeContactFromAllLists(storage, cs);
        				RadioGUIUtils.updateContactList(storage);
        				
        				setChanged();
        				// Observers receive the removed document so they can drop their own
        				// references to it.
        				notifyObservers(cont.getConfigurationSection());
        			});
        			contextMenu.getItems().add(removeMenuItem);
        			
        			// An empty row gets a null menu, so the remove handler never runs with a null
        			// item.
        			row.contextMenuProperty().bind(
        					Bindings.when(row.emptyProperty())
        					.then((ContextMenu)null)
        					.otherwise(contextMenu));
        			
        			return row;
        		});
        
        cont_tbl.setItems(data);
        
        ObservableList<String> d_list = FXCollections.observableArrayList(rb.getString("key.grp_call"), rb.getString("key.indv_call"));
        new_contact_type.setItems(d_list);
        // Index 0 is the group entry, and add_contact_action uses this index as the contact type
        // number.
        new_contact_type.getSelectionModel().select(0);
        
        new_contact_name.setTextFormatter(new LengthLimitTextFormatter(CONT_NAME_MAX_LEN));
        new_contact_id.setTextFormatter(new DmrIdTextFormatter());
	}

	private DocumentsStorage storage = null;

	/**
	 * Called when the configuration is changed
	 *  
	 */
	public void setConfiguration(DocumentsStorage c) {
		// Stored even when null, so a later add_contact_action sees no storage and does nothing;
		// the current rows are left as they are.
		storage = c;
		
		if(null == c) return;
		
		Set<Document> contacts = storage.getDocuments("cont_setts");
		// Cleared first so that loading another configuration replaces the rows instead of
		// appending to them.
		data.clear();
		for(Document cs : contacts) {			
			data.add(new Contact(cs));
		}
	}

	@FXML
	public void add_contact_action(ActionEvent event) {
		String new_id = new_contact_id.getText();
		String new_name = new_contact_name.getText();
		// 0 for group and 1 for individual, following the order of d_list.
		int new_ind = new_contact_type.getSelectionModel().getSelectedIndex();
		
		if(new_id.isEmpty()) {
			return;
		}
		
		if(new_name.isEmpty()) {
			return;
		}
		
		if(null == storage) return;
		
		try {
			// A non-numeric ID throws NumberFormatException, which is caught below and silently
			// cancels the add.
			int new_id_int = Integer.parseInt(new_id);
			if(new_id_int > DmrIdTextFormatter.DMR_MAX_ID) return; // max id is 24 bit 
			
			Set<Document> contacts = storage.getDocuments("cont_setts");
			for(Document cs : contacts) {
				// Stored values are parsed too, so one stored contact with a non-numeric ID or
				// type also cancels the add through the same catch.
				int c_id = Integer.parseInt(cs.getValue("cont_id"));
				int c_type = Integer.parseInt(cs.getValue("cont_type"));
				
				// A duplicate needs both the ID and the type to match: if 1234 exists as a group
				// (type 0), adding 1234 as individual (index 1) still goes ahead.
				if(c_id == new_id_int && c_type == new_ind) {
					// Do not add existing contact
					return;
				}
			}
			
			Document new_cs = gen.configurations.documents.Contact.newDocument(storage, new_id_int, new_ind);
			// A null document means none was created, and nothing is saved or added.
			if(null == new_cs) return;
			
			new_cs.setValue("cont_name", new_name);
			// The name is set before saving, so the stored document already carries it.
			storage.saveDocument(new_cs);
	
			data.add(new Contact(new_cs));
					
			RadioGUIUtils.updateContactList(storage);
		}
		catch(NumberFormatException e) {
			return;
		}
	}
}
