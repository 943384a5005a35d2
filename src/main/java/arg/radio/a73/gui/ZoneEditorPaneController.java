/*
 * Edits one zone document by moving channel documents between an available table and a member
 * table whose second column numbers each member with a mode prefix. As with the scan list editor,
 * setConfiguration must follow initialize; it finds or creates the zone, builds both tables and
 * selects the stored encryption bank. Changing the selection in either table writes a summary of
 * the chosen channel to the help display, and for a roam-mode channel that summary lists the
 * channels of its roam list. The encryption bank combo box is kept only when an "EP" path exists
 * in the working directory; otherwise it and its label are taken out of the layout. Zone name
 * edits go straight into the zone and are reported to observers.
 */
package arg.radio.a73.gui;

import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.configurations.documents.Roamlist;
import gen.configurations.documents.Zone;
import gen.gui.utils.FrequencyParser;
import gen.gui.utils.LengthLimitTextFormatter;
import gen.gui.utils.RadioGUIUtils;
import gen.radio.HelpDisplay;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

public class ZoneEditorPaneController extends Observable implements Initializable {

    private static final int ZONE_NAME_MAX_LEN = 16;

    @FXML
    private TableView<Channel> all_channels_tbl_view;
    @FXML
    private TableColumn<Channel, String> all_channels_tbl_col;
    @FXML
    private TableView<Channel> added_channels_tbl_view;
    @FXML
    private TableColumn<Channel, String> added_channels_tbl_col;
    @FXML
    private TableColumn<Channel, String> added_channel_nums_tbl_col;
    @FXML
    private TextField zone_name;
    @FXML
    private TextField zone_id_field;
    @FXML
    private ComboBox<String> enc_bank;
    @FXML
    public Label enc_bank_label;

    /**
     * Unlike the scan list row, this one wraps any Document, and its position text starts as "1"
     * until recalculatePositions sets it.
     */
    private static class Channel {

        private final Document sec;
        private final StringProperty name;
        private final StringProperty id;
        private final StringProperty position_in_zone;
        private final String type;

        public Channel(Document sec) {
            this.sec = sec;
            this.name = new SimpleStringProperty(sec.getValue("chan_name"));
            this.id = new SimpleStringProperty(sec.getValue("chan_id"));
            this.position_in_zone = new SimpleStringProperty("1");

            // The prefix is fixed when the row is built, so a later mode change on the document
            // does not alter it. A null mode makes this switch throw NullPointerException.
            switch (this.sec.getValue("mode")) {
                case "1":
                    this.type = "Ц  ";
                    break;
                case "2":
                    this.type = "Р  ";
                    break;
                default:
                    this.type = "А  ";
                    break;
            }
        }

        public StringProperty getName() {
            name.set(this.sec.getValue("chan_name"));
            return name;
        }

        public StringProperty getID() {
            this.id.set(this.sec.getValue("chan_id"));
            return this.id;
        }

        public StringProperty getPosition() {
            return position_in_zone;
        }

        /**
         * Example: a row built from a mode "2" channel given position 3 shows "Р  3".
         */
        public void setPosition(int i) {
            position_in_zone.setValue(this.type + i);
        }
    }

    private DocumentsStorage storage = null;
    private Zone selected_zone;
    private int zone_id = 0;
    private final ObservableList<Channel> all_channels_data = FXCollections.observableArrayList();
    private final ObservableList<Channel> added_channels_data = FXCollections.observableArrayList();

    /**
     * Builds CRLF-separated lines with tab padding. Timeslot "0" is shown as "1" and any other
     * value as "2". The receive list and contact lines appear only when the RadioGUIUtils lookup
     * returns a non-negative index.
     */
    private static void showDigitalChannelHelp(Channel ch, ResourceBundle rb) {
        String ch_settings = ch.sec.getValue("chan_name") + "\r\n\r\n";
        ch_settings += rb.getString("key.tbl.rx") + ":\t\t\t" + ch.sec.getValue("rx_freq") + "\r\n";
        ch_settings += rb.getString("key.tbl.tx") + ":\t\t\t" + ch.sec.getValue("tx_freq") + "\r\n";
        ch_settings += rb.getString("key.rx_cc_label_text") + "\t\t" + ch.sec.getValue("rx_cc") + "\r\n";
        ch_settings += rb.getString("key.tx_cc_label_text") + "\t\t\t" + ch.sec.getValue("tx_cc") + "\r\n";
        ch_settings += rb.getString("key.tbl.ts") + ":\t\t\t\t" + (("0".contentEquals(ch.sec.getValue("ts"))) ? "1" : "2") + "\r\n";
        int v_Idx = RadioGUIUtils.rxListId2Idx(ch.sec.getValue("rx_list"));
        if (v_Idx >= 0) {
            ch_settings += rb.getString("key.tbl.rx_list") + ":\t\t" + RadioGUIUtils.getRxListsNames().get(v_Idx) + "\r\n";
        }
        v_Idx = RadioGUIUtils.contactID2Idx(ch.sec.getValue("tx_contact"));
        if (v_Idx >= 0) {
            ch_settings += rb.getString("key.tbl.tx_contact") + ":\t\t" + RadioGUIUtils.getContactNameList().get(v_Idx) + "\r\n";
        }
        HelpDisplay.setText(ch_settings);
    }

    private static void showAnalogChannelHelp(Channel ch, ResourceBundle rb) {
        String ch_settings = ch.sec.getValue("chan_name") + "\r\n\r\n";
        ch_settings += rb.getString("key.tbl.rx") + ":\t\t\t" + ch.sec.getValue("rx_freq") + "\r\n";
        ch_settings += rb.getString("key.tbl.tx") + ":\t\t\t" + ch.sec.getValue("tx_freq") + "\r\n";
        HelpDisplay.setText(ch_settings);
    }

    /**
     * Returns the first Roamlist whose roamlist_id parses to list_id, after running
     * checkConsistency on it. It returns null without storage or a match, and ids that fail to
     * parse are skipped.
     */
    private Roamlist findListConfSection(int list_id) {
        if (this.storage == null) {
            return null;
        }
        Roamlist ret = null;
        Set<Document> lists = this.storage.getDocuments("roamlist");
        for (Document list : lists) {
            try {
                int id = Integer.parseInt(list.getValue("roamlist_id"));
                if ((id != list_id) || !(list instanceof Roamlist)) {
                    continue;
                }
                ret = (Roamlist) list;
                ret.checkConsistency(this.storage);
                break;
            } catch (NumberFormatException e) {
                //do nothing
            }
        }
        return ret;
    }

    /**
     * Any exception, for example a non-numeric roam_list raising NumberFormatException, is caught,
     * and whatever text was built up to that point is still shown by the last line.
     */
    private void showRoamChannelHelp(Channel ch, ResourceBundle rb) {
        StringBuilder ch_settings = new StringBuilder(ch.sec.getValue("chan_name") + "\r\n\r\n");
        try {
            String roamListId = ch.sec.getValue("roam_list");
            Roamlist rl = findListConfSection(Integer.parseInt(roamListId));
            if (rl == null) {
                HelpDisplay.setText(ch_settings.toString());
                return;
            }
            Map<String, gen.configurations.documents.Channel> lookup = new HashMap<>();
            Set<Document> channels = this.storage.getDocuments("chan_setts");
            for (Document cs : channels) {
                if (!(cs instanceof gen.configurations.documents.Channel)) {
                    continue;
                }
                String digital = cs.getValue("mode");
                if (!"1".equalsIgnoreCase(digital)) {
                    continue;
                }
                String rx_freq = cs.getValue("rx_freq");
                String tx_freq = cs.getValue("tx_freq");
                double rx_freq_int = FrequencyParser.toHz(rx_freq);
                double tx_freq_int = FrequencyParser.toHz(tx_freq);
                // Only digital channels whose receive and transmit frequencies differ in Hz are
                // looked up. A roam list member with equal frequencies, or of another mode, is
                // left out of the summary.
                if (rx_freq_int == tx_freq_int) {
                    continue;
                }
                String ch_id = cs.getValue("chan_id");
                lookup.put(ch_id, (gen.configurations.documents.Channel) cs);
            }
            // Each member found is printed as its name, then on an indented line
            // rx/tx/rx_cc/tx_cc/timeslot, with the timeslot mapped as in the digital summary.
            for (int i = 0; i < Roamlist.MAX_NOF_MEMBERS; ++i) {
                String key = Roamlist.memberKey(i);
                String id_str = rl.getValue(key);
                if ((null != id_str) && !id_str.endsWith("-1")) {
                    gen.configurations.documents.Channel cs = lookup.get(id_str);
                    if (null != cs) {
                        String ts = ("0".contentEquals(cs.get("ts")) ? "1" : "2");
                        ch_settings.append(cs.getValue("chan_name")).append("\r\n\t")
                                .append(cs.getValue("rx_freq")).append("/").append(cs.getValue("tx_freq")).append("/")
                                .append(cs.get("rx_cc")).append("/").append(cs.get("tx_cc")).append("/")
                                .append(ts).append("\r\n\r\n");
                    }
                }
            }
            ch_settings.append("\r\n");
            int v_Idx = RadioGUIUtils.rxListId2Idx(ch.sec.getValue("rx_list"));
            if (v_Idx >= 0) {
                ch_settings.append(rb.getString("key.tbl.rx_list")).append(":\t\t").append(RadioGUIUtils.getRxListsNames().get(v_Idx)).append("\r\n");
            }
            v_Idx = RadioGUIUtils.contactID2Idx(ch.sec.getValue("tx_contact"));
            if (v_Idx >= 0) {
                ch_settings.append(rb.getString("key.tbl.tx_contact")).append(":\t\t").append(RadioGUIUtils.getContactNameList().get(v_Idx)).append("\r\n");
            }
        } catch (Exception e) {
            //nothing to show
        }
        HelpDisplay.setText(ch_settings.toString());
    }

    /**
     * A cleared selection reaches here as null and empties the help display. Mode "1" selects the
     * digital summary, "2" the roam summary, and anything else the analog one.
     */
    private void showChannelHelp(Channel ch, ResourceBundle rb) {
        if ((ch == null) || (ch.sec == null)) {
            HelpDisplay.setText("");
        } else {
            switch (ch.sec.getValue("mode")) {
                case "1":
                    showDigitalChannelHelp(ch, rb);
                    break;
                case "2":
                    this.showRoamChannelHelp(ch, rb);
                    break;
                default:
                    showAnalogChannelHelp(ch, rb);
                    break;
            }
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        zone_name.setTextFormatter(new LengthLimitTextFormatter(ZONE_NAME_MAX_LEN));
        zone_name.textProperty().addListener((observable, oldValue, newValue) -> {
            if (null != selected_zone) {
                selected_zone.setValue("zone_name", zone_name.getText());
            }
            this.setChanged();
            this.notifyObservers();
        });
        all_channels_tbl_col.setCellValueFactory(cellData -> cellData.getValue().getName());
        added_channels_tbl_col.setCellValueFactory(cellData -> cellData.getValue().getName());
        added_channel_nums_tbl_col.setCellValueFactory(cellData -> cellData.getValue().getPosition());
        all_channels_tbl_view.setItems(all_channels_data);
        added_channels_tbl_view.setItems(added_channels_data);

        // Both tables share one help handler, so the help shows whichever table's selection
        // changed last.
        all_channels_tbl_view.getSelectionModel().selectedItemProperty().addListener((e) -> {
            Channel ch = all_channels_tbl_view.getSelectionModel().getSelectedItem();
            showChannelHelp(ch, resources);
        });

        added_channels_tbl_view.getSelectionModel().selectedItemProperty().addListener((e) -> {
            Channel ch = added_channels_tbl_view.getSelectionModel().getSelectedItem();
            showChannelHelp(ch, resources);
        });

        // The relative path is resolved against the working directory. When it is absent the combo
        // box is removed but still referenced, so setConfiguration can select on it while no
        // listener writes enc_bank.
        if (Files.notExists(Paths.get("EP"))) {
            ((Pane) enc_bank.getParent()).getChildren().remove(enc_bank);
            ((Pane) enc_bank_label.getParent()).getChildren().remove(enc_bank_label);
        } else {
            // Index 0 is the localized "no change" entry and indexes 1 to 16 are bank numbers, so
            // a list index equals the value stored in the zone.
            ObservableList<String> banks = FXCollections.observableArrayList(
                    resources.getString("no_change"), "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16");
            enc_bank.setItems(banks);
            enc_bank.valueProperty().addListener((ov, t, t1) -> {
                if (null != this.selected_zone) {
                    List<String> items = enc_bank.getItems();
                    String val = enc_bank.getValue();
                    // Stores the index of the chosen entry: "5" is stored as "5", and the "no
                    // change" entry as "0".
                    this.selected_zone.setValue("enc_bank", Integer.toString(items.lastIndexOf(val)));
                }
            });
            HelpDisplay.addHelp(enc_bank, "zone_enc_keys_bank");
        }
    }

    private boolean isAdded(String id) {
        for (int i = 0; i < Zone.MAX_NOF_MEMBERS; i++) {
            String id_str = selected_zone.getMember(i);
            if ((null != id_str) && id_str.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the scan list editor, this method runs no consistency check on load, and every
     * chan_setts document is offered whatever its type or mode.
     */
    public void setConfiguration(DocumentsStorage documentsStorage, int zone_id) {
        this.storage = documentsStorage;
        if (null == documentsStorage) {
            return;
        }
        this.selected_zone = null;
        Set<Document> zones = this.storage.getDocuments("radio_zone");
        for (Document zone : zones) {
            try {
                int id = Integer.parseInt(zone.getValue("zone_id"));
                if ((id != zone_id) || !(zone instanceof Zone)) {
                    continue;
                }
                this.selected_zone = (Zone) zone;
                break;
            } catch (NumberFormatException e) {
                //do nothing
            }
        }
        // If no new section can be created the method returns before clearing the tables, so the
        // previous zone's rows and fields stay on screen.
        if (null == this.selected_zone) {
            this.selected_zone = Zone.newConfigurationSection(this.storage);
            if (null == this.selected_zone) {
                return;
            }
            this.storage.saveDocument(selected_zone);
        }
        Set<Document> channels = this.storage.getDocuments("chan_setts");
        this.all_channels_data.clear();
        this.added_channels_data.clear();
        Map<String, Document> lookup = new HashMap<>();
        for (Document cs : channels) {
            String ch_id = cs.getValue("chan_id");
            lookup.put(ch_id, cs);
            if (!isAdded(ch_id)) {
                Channel channel = new Channel(cs);
                this.all_channels_data.add(channel);
            }
        }
        for (int i = 0; i < Zone.MAX_NOF_MEMBERS; i++) {
            String id_str = selected_zone.getMember(i);
            // Slot values ending in "-1" count as empty; members whose channel is not in lookup
            // are dropped from the view only.
            if ((null != id_str) && !id_str.endsWith("-1")) {
                Document cs = lookup.get(id_str);
                if (null != cs) {
                    Channel channel = new Channel(cs);
                    this.added_channels_data.add(channel);
                }
            }
        }
        this.zone_id = zone_id;
        this.zone_name.setText(this.selected_zone.getValue("zone_name"));
        this.zone_id_field.setText(Integer.toString(zone_id));
        // Numbering runs after the member table is built. Rows in the available table keep a stale
        // or default position, which only the member table's column shows.
        recalculatePositions();
        // A missing enc_bank defaults to 0, the "no change" entry. Selecting an entry fires the
        // value listener, which writes back the same number, so stored 3 selects "3" and stores
        // "3" again.
        enc_bank.getSelectionModel().select(selected_zone.getValueInt("enc_bank", 0));
    }

    public String getZoneName() {
        return this.zone_name.getText();
    }

    public int getZoneID() {
        return this.zone_id;
    }

    /**
     * Works like the scan list version but through getMember and setMember. It refuses duplicates,
     * fills the lowest empty slot, and returns false when every slot is used.
     */
    private boolean addIDToSelectedList(String id) {
        for (int i = 0; i < Zone.MAX_NOF_MEMBERS; i++) {
            String id_str = selected_zone.getMember(i);
            if ((null != id_str) && id_str.equals(id)) {
                return false; // already added
            }
        }
        for (int i = 0; i < Zone.MAX_NOF_MEMBERS; i++) {
            String id_str = selected_zone.getMember(i);
            if ((null == id_str) || id_str.equals("-1")) {
                this.selected_zone.setMember(i, id);
                return true;
            }
        }
        return false;
    }

    /**
     * The cleared slot becomes a gap that the next add fills, while the table appends new rows at
     * the end. Example: members [A, B, C], remove A, then add D, gives slots [D, B, C] but rows B,
     * C, D. D shows position 3 now and 1 after the zone is reloaded.
     */
    private boolean removeIDFromSelectedList(String id) {
        for (int i = 0; i < Zone.MAX_NOF_MEMBERS; i++) {
            String id_str = selected_zone.getMember(i);
            if ((null != id_str) && id_str.equals(id)) {
                this.selected_zone.setMember(i, "-1");
                this.selected_zone.checkConsistency(this.storage);
                return true;
            }
        }
        return false;
    }

    /**
     * Numbers the member rows from 1 in table order, each prefixed by its type.
     */
    private void recalculatePositions() {
        int pos = 1;
        for (Channel ch : this.added_channels_data) {
            ch.setPosition(pos++);
        }
    }

    @FXML
    public void addToList(ActionEvent event) {
        // After a successful move the positions are renumbered, so the new row gets the next
        // number.
        Channel selected = all_channels_tbl_view.getSelectionModel().getSelectedItem();
        if ((null != selected) && addIDToSelectedList(selected.getID().get())) {
            this.all_channels_data.remove(selected);
            this.added_channels_data.add(selected);
            recalculatePositions();
        }
    }

    @FXML
    public void delFromList(ActionEvent event) {
        // Renumbering closes the gap left by the removed row in the table. The zone's member slots
        // keep it as "-1".
        Channel selected = added_channels_tbl_view.getSelectionModel().getSelectedItem();
        if ((null != selected) && removeIDFromSelectedList(selected.getID().get())) {
            this.all_channels_data.add(selected);
            this.added_channels_data.remove(selected);
            recalculatePositions();
        }
    }

}
