/*
 * Edits the member contacts and name of one RX list document. After initialize, setConfiguration
 * finds or creates the list with the given ID and splits all contacts between two tables by
 * whether their prefixed ID sits in a member slot. The add and remove buttons then rewrite those
 * slots and move rows between tables, and each name edit writes list_name and notifies observers.
 */
package arg.radio.a73.gui;

import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.configurations.documents.RxList;
import gen.gui.utils.LengthLimitTextFormatter;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class RxListEditorPaneController extends Observable implements Initializable  {
	private static final int LIST_NAME_MAX_LEN=16;
	
	@FXML private TableView<ContactsListPaneController.Contact> all_contacts_tbl_view;
	@FXML private TableColumn<ContactsListPaneController.Contact, String> all_contacts_tbl_col;
	
	@FXML private TableView<ContactsListPaneController.Contact> added_contacts_tbl_view;
	@FXML private TableColumn<ContactsListPaneController.Contact, String> added_contacts_tbl_col;
	
	@FXML private TextField list_name;
	
	private Document selected_list;
	private int list_id=0;
	
	/**
	 * Member slots hold the contact's type prefix joined to its ID, and this same key is used for
	 * lookup, adding and removing.
	 */
	private String getContactIDWithPrefix(ContactsListPaneController.Contact c) {
		return c.getTypePrefix().get()+c.getID().get();
	}	
	
	private final ObservableList<ContactsListPaneController.Contact> all_contacts_data =
			FXCollections.observableArrayList();
	private final ObservableList<ContactsListPaneController.Contact> added_contacts_data =
			FXCollections.observableArrayList();
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {

		list_name.setTextFormatter(new LengthLimitTextFormatter(LIST_NAME_MAX_LEN));
		list_name.textProperty().addListener((observable, oldValue, newValue) -> {
			if(selected_list != null) {
				selected_list.setValue("list_name", list_name.getText());
			}
			setChanged();
			notifyObservers();			
		});
		
		all_contacts_tbl_col.setCellValueFactory(cellData -> cellData.getValue().getName());
		added_contacts_tbl_col.setCellValueFactory(cellData -> cellData.getValue().getName());
		all_contacts_tbl_view.setItems(all_contacts_data);
		added_contacts_tbl_view.setItems(added_contacts_data);
	}
	
	private boolean isAdded(String id) {
		for(int i=0;i<RxList.MAX_NOF_MEMBERS;++i) {			
			String key = RxList.memberKey(i);
			String id_str = selected_list.getValue(key);
			if(id_str != null && id_str.equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null storage leaves everything as it was. The first rx_list document whose list_id parses
	 * to the requested ID is used, with unparseable IDs skipped; with no match a new list is
	 * created and saved, or the method returns if creation yields null. The added table follows
	 * the iteration order of the contacts set, not slot order.
	 */
	public void setConfiguration(DocumentsStorage c,int list_id) {
		if(null == c) return;
		selected_list = null;
		Set<Document> lists = c.getDocuments("rx_list");
		for(Document list: lists) {
			try {
				int id = Integer.parseInt(list.getValue("list_id"));
				if(id != list_id) {
					continue;
				}
				selected_list = list;
			}
			catch(NumberFormatException e) {
				continue;
			}
			break;
		}
		if(null == selected_list ) {
			selected_list = RxList.newConfigurationSection(c);
			if(null == selected_list ) return;
			c.saveDocument(selected_list);
		}
		Set<Document> contacts = c.getDocuments("cont_setts");
		all_contacts_data.clear();
		added_contacts_data.clear();
		
		for(Document cs:contacts) {
			ContactsListPaneController.Contact contact = new ContactsListPaneController.Contact(cs);
			if(isAdded(getContactIDWithPrefix(contact))) {
				added_contacts_data.add(contact);
			}
			else {
				all_contacts_data.add(contact);
			}
		}
		this.list_id = list_id;
		// Fires the name listener, which writes the name back to the list document and notifies
		// observers.
		list_name.setText(selected_list.getValue("list_name"));
	}
	
	public String getListName() {
		return list_name.getText();
	}
	
	public int getListID() {
		return list_id;
	}
	/**
	 * Rejects an ID already in a slot, then fills the first slot that is null or "-1"; returns
	 * false when every slot is taken.
	 */
	private boolean addIDToSelectedList(String id ) { 
		for(int i=0;i<RxList.MAX_NOF_MEMBERS;++i) {
			String id_str = selected_list.getValue(RxList.memberKey(i));
			if(id_str != null && id_str.equals(id)  ) {
				return false;
			}
		}
		
		for(int i=0;i<RxList.MAX_NOF_MEMBERS;++i) {			
			String key = RxList.memberKey(i);
			String id_str = selected_list.getValue(key);
			if(id_str == null
					|| id_str.equals("-1") ) {
				selected_list.setValue(key,id);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Empties the first slot holding the ID by writing "-1"; returns false when no slot matches.
	 */
	private boolean removeIDFromSelectedList(String id ) {
		for(int i=0;i<RxList.MAX_NOF_MEMBERS;++i) {
			String id_str = selected_list.getValue(RxList.memberKey(i));
			if(id_str != null && id_str.equals(id)) {
				String key = RxList.memberKey(i);
				selected_list.setValue(key,"-1");
				return true;
			}
		}	
		return false;
	}
	
	/**
	 * Rows move only after the document accepted the change, which keeps the tables and the member
	 * slots in step.
	 */
	@FXML
	public void addToList(ActionEvent event) {
		ContactsListPaneController.Contact selected = all_contacts_tbl_view.getSelectionModel().getSelectedItem();
		if(null!= selected && addIDToSelectedList(getContactIDWithPrefix(selected)) ) {
			all_contacts_data.remove(selected);
			added_contacts_data.add(selected);			
		}
	}
	
	@FXML
	public void delFromList(ActionEvent event) {
		ContactsListPaneController.Contact selected = added_contacts_tbl_view.getSelectionModel().getSelectedItem();
		if(null!= selected && removeIDFromSelectedList(getContactIDWithPrefix(selected)) ) {
			all_contacts_data.add(selected);
			added_contacts_data.remove(selected);			
		}
	}
}
