/*
 * Edits one scan list document by moving channels between a table of available channels and a
 * table of the list's members. After FXML injection runs initialize, the caller must call
 * setConfiguration. That method finds the scan list by id in the storage, or asks Scanlist for a
 * new one and saves it. It then fills both tables from channel documents whose mode is "0" or "1".
 * The add and remove actions first change the scan list's member slots and move the row between
 * tables only when that change succeeds. Name edits are written straight into the scan list and
 * reported to observers.
 */
package arg.radio.a73.gui;

import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.configurations.documents.Scanlist;
import gen.gui.utils.LengthLimitTextFormatter;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class ScanlistEditorPaneController extends Observable implements Initializable {

    private static final int LIST_NAME_MAX_LEN = 16;

    @FXML
    private TableView<Channel> all_channels_tbl_view;
    @FXML
    private TableColumn<Channel, String> all_channels_tbl_col;
    @FXML
    private TableView<Channel> added_channels_tbl_view;
    @FXML
    private TableColumn<Channel, String> added_channels_tbl_col;
    @FXML
    private TextField list_name;
    @FXML
    private TextField list_id_field;

    /**
     * Row wrapper shared by both tables, holding the channel document and two properties. Each
     * getter re-reads the document, so the cell value factory picks up the current channel name
     * when a cell asks for it.
     */
    private static class Channel {

        private final gen.configurations.documents.Channel sec;
        private final StringProperty name;
        private final StringProperty id;

        public Channel(gen.configurations.documents.Channel sec) {
            this.sec = sec;
            this.name = new SimpleStringProperty(sec.getValue("chan_name"));
            this.id = new SimpleStringProperty(sec.getValue("chan_id"));
        }

        public StringProperty getName() {
            name.set(this.sec.getValue("chan_name"));
            return name;
        }

        public StringProperty getID() {
            this.id.set(this.sec.getValue("chan_id"));
            return this.id;
        }
    }

    private DocumentsStorage storage = null;
    private Scanlist selected_list;
    /**
     * Set only at the end of setConfiguration; after an early return it keeps the id from the
     * previous successful load.
     */
    private int list_id = 0;
    private final ObservableList<Channel> all_channels_data = FXCollections.observableArrayList();
    private final ObservableList<Channel> added_channels_data = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        list_name.setTextFormatter(new LengthLimitTextFormatter(LIST_NAME_MAX_LEN));
        // Fires on every text change, including the setText in setConfiguration, so loading a list
        // also writes its own name back and notifies observers. The null check covers edits made
        // before any list is loaded.
        list_name.textProperty().addListener((observable, oldValue, newValue) -> {
            if (null != selected_list) {
                selected_list.setValue("scanlist_name", list_name.getText());
            }
            this.setChanged();
            this.notifyObservers();
        });
        all_channels_tbl_col.setCellValueFactory(cellData -> cellData.getValue().getName());
        added_channels_tbl_col.setCellValueFactory(cellData -> cellData.getValue().getName());
        all_channels_tbl_view.setItems(all_channels_data);
        added_channels_tbl_view.setItems(added_channels_data);
    }

    /**
     * Exact string match against every member slot; needs selected_list to be set, so it is only
     * called after setConfiguration has found or created one.
     */
    private boolean isAdded(String id) {
        for (int i = 0; i < Scanlist.MAX_NOF_MEMBERS; i++) {
            String key = Scanlist.memberKey(i);
            String id_str = selected_list.getValue(key);
            if ((null != id_str) && id_str.equals(id)) {
                return true;
            }
        }
        return false;
    }

    public void setConfiguration(DocumentsStorage documentsStorage, int list_id) {
        this.storage = documentsStorage;
        if (null == documentsStorage) {
            return;
        }
        this.selected_list = null;
        // Documents whose scanlist_id is not an integer are skipped by the catch, and the first
        // matching Scanlist wins.
        Set<Document> lists = storage.getDocuments("scanlist");
        for (Document list : lists) {
            try {
                int id = Integer.parseInt(list.getValue("scanlist_id"));
                if ((id != list_id) || !(list instanceof Scanlist)) {
                    continue;
                }
                this.selected_list = (Scanlist) list;
                break;
            } catch (NumberFormatException e) {
                //do nothing
            }
        }
        // If no new section can be created the method returns before clearing the tables, so they
        // keep the previous list's rows and the name and id fields are not updated.
        if (null == this.selected_list) {
            this.selected_list = Scanlist.newConfigurationSection(storage);
            if (null == this.selected_list) {
                return;
            }
            storage.saveDocument(selected_list);
        }
        this.selected_list.checkConsistency(documentsStorage);
        Set<Document> channels = storage.getDocuments("chan_setts");
        this.all_channels_data.clear();
        this.added_channels_data.clear();
        Map<String, gen.configurations.documents.Channel> lookup = new HashMap<>();
        for (Document cs : channels) {
            if (!(cs instanceof gen.configurations.documents.Channel)) {
                continue;
            }
            String mode = cs.getValue("mode");
            // Channels of any other mode are neither offered nor put in lookup, so a slot pointing
            // at one appears in neither table.
            if (!"0".equalsIgnoreCase(mode) && !"1".equalsIgnoreCase(mode)) {
                continue;
            }
            String ch_id = cs.getValue("chan_id");
            lookup.put(ch_id, (gen.configurations.documents.Channel) cs);
            // Members go only into lookup here; the added table is filled by the next loop in slot
            // order rather than storage order.
            if (!isAdded(ch_id)) {
                Channel channel = new Channel((gen.configurations.documents.Channel) cs);
                this.all_channels_data.add(channel);
            }
        }
        for (int i = 0; i < Scanlist.MAX_NOF_MEMBERS; i++) {
            String key = Scanlist.memberKey(i);
            String id_str = selected_list.getValue(key);
            // Slot values ending in "-1" count as empty; ids not in lookup are dropped from the
            // view but left in the document.
            if ((null != id_str) && !id_str.endsWith("-1")) {
                gen.configurations.documents.Channel cs = lookup.get(id_str);
                if (null != cs) {
                    Channel channel = new Channel(cs);
                    this.added_channels_data.add(channel);
                }
            }
        }
        this.list_id = list_id;
        this.list_name.setText(this.selected_list.getValue("scanlist_name"));
        this.list_id_field.setText(Integer.toString(list_id));
    }

    public String getListName() {
        return this.list_name.getText();
    }

    public int getListID() {
        return this.list_id;
    }

    /**
     * The first pass returns false on a duplicate, and the second fills the lowest slot that is
     * null or exactly "-1". Example: slots ["3", "-1", "7"] and id "9" gives ["3", "9", "7"]. With
     * every slot taken it returns false and the caller leaves the tables unchanged.
     */
    private boolean addIDToSelectedList(String id) {
        for (int i = 0; i < Scanlist.MAX_NOF_MEMBERS; i++) {
            String id_str = selected_list.getValue(Scanlist.memberKey(i));
            if ((null != id_str) && id_str.equals(id)) {
                return false; // already added
            }
        }
        for (int i = 0; i < Scanlist.MAX_NOF_MEMBERS; i++) {
            String key = Scanlist.memberKey(i);
            String id_str = selected_list.getValue(key);
            if ((null == id_str) || id_str.equals("-1")) {
                this.selected_list.setValue(key, id);
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first matching slot is reset to "-1", leaving a gap that a later add may fill, and
     * checkConsistency is then run against the storage.
     */
    private boolean removeIDFromSelectedList(String id) {
        for (int i = 0; i < Scanlist.MAX_NOF_MEMBERS; i++) {
            String id_str = selected_list.getValue(Scanlist.memberKey(i));
            if ((null != id_str) && id_str.equals(id)) {
                String key = Scanlist.memberKey(i);
                this.selected_list.setValue(key, "-1");
                this.selected_list.checkConsistency(this.storage);
                return true;
            }
        }
        return false;
    }

    @FXML
    public void addToList(ActionEvent event) {
        // The same row object moves between the two lists, and only after the document accepted
        // the id, which keeps the tables in step with the member slots.
        Channel selected = all_channels_tbl_view.getSelectionModel().getSelectedItem();
        if ((null != selected) && addIDToSelectedList(selected.getID().get())) {
            this.all_channels_data.remove(selected);
            this.added_channels_data.add(selected);
        }
    }

    @FXML
    public void delFromList(ActionEvent event) {
        // The removed row is appended to the end of the available table rather than returned to
        // its earlier place.
        Channel selected = added_channels_tbl_view.getSelectionModel().getSelectedItem();
        if ((null != selected) && removeIDFromSelectedList(selected.getID().get())) {
            this.all_channels_data.add(selected);
            this.added_channels_data.remove(selected);
        }
    }

}
