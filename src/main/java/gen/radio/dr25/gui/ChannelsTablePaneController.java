/*
 * Shows the DR25 channel list in an editable JavaFX table and writes each edit straight into that
 * channel's configuration Document. setConfiguration wraps every "chan_setts" document in a
 * Channel row and reads squelch level and current channel from a "main_sets" document, creating
 * and saving one if none exists. Channel holds the StringProperty values the cells bind to and
 * converts between stored index strings and the display texts of the choice lists. Each column's
 * commit handler updates the Channel, records CHAN_UPDATED and notifies observers with the edited
 * Document. initialize has to run before the mode and repeater lists are first used, because it
 * stores the ResourceBundle they are built from.
 */
package gen.radio.dr25.gui;

import gen.configurations.ConfigurationUtils;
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
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;

/**
 * controller for channel table in DR25 radio
 */
public class ChannelsTablePaneController extends Observable implements Initializable {
    /**
     * Codes returned by getLastAction; each commit handler in initialize records CHAN_UPDATED
     * before notifying, so an observer can read the kind of change while handling the update.
     */
    public static final int LAST_ACTION_NO_ACTION = 0;
    public static final int LAST_ACTION_CHAN_UPDATED = 1;
    public static final int LAST_ACTION_CHAN_DELETED = 2;

    // reference to JavaFX table
    @FXML
    private TableView<Channel> tblView;
    /**
     * Injected by the FXML loader; initialize gives each column a value factory that reads a
     * Channel property, a text field or combo box cell factory, and a commit handler that writes
     * back.
     */
    @FXML
    private TableColumn<Channel, String> tbl_col_name, tbl_col_frx, tbl_col_ftx, tbl_col_pl_rx, tbl_col_pl_tx, tbl_col_pow, tbl_col_mode, tbl_col_band, tbl_col_rx_cc, tbl_col_tx_cc, tbl_col_rptr, tbl_col_on;

    /**
     * Selectors for the main settings; both store the selected index, not the item text, in the
     * main settings document.
     */
    @FXML
    public ComboBox<String> sql_level, c_channel;

    /**
     * translates sub-tone from IDX to value
     * @param idx IDX of the sub-tone
     * @return displayable value of the sub-tone
     */
    private static String subTonesIdx2Value(String idx) {
        return RadioGUIUtils.idx2Value(RadioGUIUtils.getSubTonesListDR25(), idx);
    }
    /**
     * translates sub-tone from value to IDX
     * @param value of the sub-tone
     * @return IDX of the sub-tone
     */
    private static String subTonesValue2Idx(String value) {
        // Stores the position of the text in the DR25 sub-tone list as a decimal string; text not
        // found gives indexOf -1 and so "-1".
        return Integer.toString(RadioGUIUtils.getSubTonesListDR25().indexOf(value));
    }

    /**
     * wrapper class for one channel in the table
     */
    public static class Channel {
        /**
         * id, name, both frequencies and both colour codes are read from the document once in the
         * constructor, and their getters return them unchanged; power, mode, sub-tones, band, on
         * and repeater are refilled from the document on each getter call.
         */
        private final StringProperty id, name, frx, ftx, power, on_off, mode, rx_pl_dpl, tx_pl_dpl, band, rx_cc, tx_cc, rptr;

        private final Document sec;

        /**
         * constructor
         * @param sec configuration document for the channel
         */
        public Channel(Document sec) {

            // Kept so every setter can write through to the document as well as to the matching
            // property.
            this.sec = sec;
            id = new SimpleStringProperty(sec.getValue("chan_id"));
            name = new SimpleStringProperty(sec.getValue("chan_name"));
            frx = new SimpleStringProperty(sec.getValue("rx_freq"));
            ftx = new SimpleStringProperty(sec.getValue("tx_freq"));
            // Left empty here; their getters fill them by translating the stored index on each
            // call.
            power = new SimpleStringProperty();
            mode = new SimpleStringProperty();
            rx_pl_dpl = new SimpleStringProperty();
            tx_pl_dpl = new SimpleStringProperty();
            band = new SimpleStringProperty();
            rx_cc = new SimpleStringProperty(sec.getValue("rx_cc"));
            tx_cc = new SimpleStringProperty(sec.getValue("tx_cc"));
            // These two start with the raw stored index, but getOn and getRptr overwrite them with
            // display text before returning.
            on_off = new SimpleStringProperty(sec.getValue("chan_on"));
            rptr = new SimpleStringProperty(sec.getValue("chan_rptr"));
        }
        public StringProperty getName() {
            return name;
        }
        public StringProperty getID() {
            return id;
        }
        /**
         * get internal configuration section
         * @return internal configuration section
         */
        public Document getConfigurationSection() {
            return sec;
        }
        /**
         * Updates the cell property and the document together, so the document holds the edit as
         * soon as the cell commits.
         */
        public void setName(String n) {
            name.setValue(n);
            sec.setValue("chan_name", n);
        }
        /**
         * RX frequency
         * @param f frequency
         */
        public void setFrx(String f) {
            frx.setValue(f);
            sec.setValue("rx_freq", f);
        }

        /**
         * TX frequency
         * @param f frequency
         */
        public void setFtx(String f) {
            ftx.setValue(f);
            sec.setValue("tx_freq", f);
        }
        public StringProperty getFrx() {
            return frx;
        }
        public StringProperty getFtx() {
            return ftx;
        }
        public StringProperty getPower() {
            // Refreshed from the stored "power" index on each call, so a change made to the
            // document elsewhere appears the next time the cell asks for its value.
            power.set(RadioGUIUtils.powIdx2Value(sec.getValue("power")));
            return power;
        }

        /**
         * power to transmit
         * @param v power value
         */
        public void setPower(String v) {
            power.set(v);
            // The property holds display text, while the document holds the index form from
            // powValue2Idx.
            sec.setValue("power", RadioGUIUtils.powValue2Idx(v));
        }
        /**
         * get displayable value of repeater setting
         * @param idx IDX of the repeater setting
         * @return repeater setting string
         */
        public static String rptrIdx2Value(String idx) {
            return RadioGUIUtils.idx2Value(getRptrList(), idx);
        }
        /**
         * get IDX value of repeater setting
         * @param value repeater setting string
         * @return IDX value of the repeater setting
         */
        public static String rptrValue2Idx(String value) {
            // Position in getRptrList as decimal text; e.g. "auto" is at position 2 and is stored
            // as "2", and text not in the list is stored as "-1".
            return Integer.toString(getRptrList().indexOf(value));
        }
        /**
         * channel activation
         * @return channel activation code
         */
        public StringProperty getOn() {
            // Activation is translated through the repeater list, whose first two entries are the
            // off and on texts; e.g. a stored "1" displays as the "on" text, matching the two-item
            // list of the on column.
            on_off.set(rptrIdx2Value(sec.getValue("chan_on")));
            return on_off;
        }
        /**
         * channel activation
         * @param on activation code
         */
        public void setOn(String on) {
            on_off.setValue(on);
            // The off and on texts sit at positions 0 and 1 of getRptrList, so a choice from the
            // on column is stored as "0" or "1".
            sec.setValue("chan_on", rptrValue2Idx(on));
        }
        /**
         * repeater
         * @return repeater setting
         */
        public StringProperty getRptr() {
            rptr.set(rptrIdx2Value(sec.getValue("chan_rptr")));
            return rptr;
        }
        /**
         * repeater activation
         * @param r repeater setting
         */
        public void setRptr(String r) {
            rptr.setValue(r);
            sec.setValue("chan_rptr", rptrValue2Idx(r));
        }

        /**
         * translates the channel mode source value to display value
         * @param idx source value
         * @return display value
         */
        public static String modeIdx2Value(String idx) {
            return RadioGUIUtils.idx2Value(getModeList(), idx);
        }

        /**
         * translates the channel mode display value to source value
         * @param value display value
         * @return source value
         */
        public static String modeValue2Idx(String value) {
            // E.g. the digital text is at position 2 of getModeList and is stored as "2"; the
            // combo list in initialize is built from the same resource keys in the same order, so
            // each choice is found.
            return Integer.toString(getModeList().indexOf(value));
        }

        /**
         * gets the mode of the channel (mixed, analog, digital)
         * @return mode of the channel
         */
        public StringProperty getMode() {
            mode.set(modeIdx2Value(sec.getValue("mode")));
            return mode;
        }
        /**
         * sets the mode of the channel
         * @param v mode of the channel
         */
        public void setMode(String v) {
            mode.set(v);
            sec.setValue("mode", modeValue2Idx(v));
        }
        /**
         * gets the receive pl/dpl of the channel
         * @return pl/dpl value
         */
        public StringProperty getRxPlDpl() {
            // Read from the document on each call; receive and transmit sub-tones share the DR25
            // sub-tone list.
            rx_pl_dpl.set(subTonesIdx2Value(sec.getValue("rx_pl_dpl")));
            return rx_pl_dpl;
        }
        /**
         * sets the receive pl/dpl of the channel
         * @param v pl/dpl value
         */
        public void setRxPlDpl(String v) {
            rx_pl_dpl.setValue(v);
            sec.setValue("rx_pl_dpl", subTonesValue2Idx(v));
        }
        /**
         * gets the transmit pl/dpl of the channel
         * @return pl/dpl value
         */
        public StringProperty getTxPlDpl() {
            tx_pl_dpl.set(subTonesIdx2Value(sec.getValue("tx_pl_dpl")));
            return tx_pl_dpl;
        }
        /**
         * sets the transmit pl/dpl of the channel
         * @param v pl/dpl value
         */
        public void setTxPlDpl(String v) {
            tx_pl_dpl.setValue(v);
            sec.setValue("tx_pl_dpl", subTonesValue2Idx(v));
        }

        /**
         * gets the band of the channel
         * @return band of the channel
         */
        public StringProperty getBand() {
            band.set(RadioGUIUtils.bandsIdx2Value(sec.getValue("band")));
            return band;
        }
        /**
         * sets the band of the channel
         * @param v band of the channel
         */
        public void setBand(String v) {
            band.set(v);
            sec.setValue("band", RadioGUIUtils.bandsValue2Idx(v));
        }
        /**
         * sets the RX color code
         * @param v color code
         */
        public void setRxCC(String v) {
            // Colour codes are stored exactly as chosen from RadioGUIUtils.getCCList, with no
            // index translation.
            rx_cc.setValue(v);
            sec.setValue("rx_cc", v);
        }
        /**
         * gets the RX color code
         * @return color code
         */
        public StringProperty getRxCC() {
            return rx_cc;
        }
        /**
         * sets the TX color code
         * @param v color code
         */
        public void setTxCC(String v) {
            tx_cc.setValue(v);
            sec.setValue("tx_cc", v);
        }
        /**
         * gets the TX color code
         * @return color code
         */
        public StringProperty getTxCC() {
            return tx_cc;
        }
        /**
         * gets the transmit contact for the channel
         * @return name of the transmit contact
         */
        public StringProperty getTxContact() {
            // Returns a new property on each call that no column of this table binds to, so a
            // later change to "tx_contact" is seen only by calling again.
            String id = sec.getValue("tx_contact");
            return new SimpleStringProperty(RadioGUIUtils.contactID2Name(id));
        }
        /**
         * sets the transmit contact for the channel
         * @param name name of the transmit contact
         */
        public void setTxContact(String name) {
            // Only the document changes; no Channel property holds the transmit contact.
            sec.setValue("tx_contact", RadioGUIUtils.contactName2ID(name));
        }
        /**
         * gets the receive contact list for the channel
         * @return name of the receive contact list
         */
        public StringProperty getRxList() {
            String id = sec.getValue("rx_list");
            return new SimpleStringProperty(RadioGUIUtils.rxListID2Name(id));
        }
        /**
         * sets the receive contact list for the channel
         * @param name name of the receive contact list
         */
        public void setRxList(String name) {
            sec.setValue("rx_list", RadioGUIUtils.rxListName2ID(name));
        }
    }

    /**
     * Static so the static list getters can reach it; initialize sets it, and the most recently
     * initialized controller supplies it to every instance.
     */
    private static ResourceBundle rb = null;
    /**
     * Row list of tblView; created in the constructor, bound in initialize and refilled by
     * setConfiguration, so the table follows its contents.
     */
    private final ObservableList<Channel> data;
    private DocumentsStorage storage = null;
    /**
     * Set to CHAN_UPDATED by each commit handler just before notifyObservers.
     */
    private int last_action = LAST_ACTION_NO_ACTION;

    public int getLastAction() {
        return last_action;
    }

    /**
     * Each list is built on first request and the same object is returned afterwards. If first
     * requested before initialize has stored the bundle, an empty list is cached and kept, so the
     * mode, repeater and activation translations then find nothing.
     */
    private static ObservableList<String> mode_list = null, rptr_list = null;

    public static ObservableList<String> getModeList() {
        if(null != mode_list) return mode_list;
        if(null == rb) {
            // initialize with empty mode list
            mode_list = FXCollections.observableArrayList();
            return mode_list;
        }
        // The order mixed, analog, digital defines stored mode indexes 0, 1 and 2.
        mode_list = FXCollections.observableArrayList(rb.getString("key.ch_mixed"), rb.getString("key.ch_analog"), rb.getString("key.ch_digital"));
        return mode_list;
    }
    public static ObservableList<String> getRptrList() {
        if(null != rptr_list) return rptr_list;
        if(null == rb) {
            // initialize with empty repeater list
            rptr_list = FXCollections.observableArrayList();
            return rptr_list;
        }
        // The order off, on, auto defines stored indexes 0, 1 and 2 for both the repeater and
        // channel activation.
        rptr_list = FXCollections.observableArrayList(rb.getString("off"), rb.getString("on"), rb.getString("auto"));
        return rptr_list;
    }

    /**
     * JavaFX method called by FXML engine to initialize this controller
     * @param location location of the fxml
     * @param rb resources
     */
    @Override
    public void initialize(URL location, ResourceBundle rb) {
        // Stored before any column is set up, because the cell value factories call Channel
        // getters that translate through getModeList and getRptrList, which read this bundle.
        ChannelsTablePaneController.rb = rb;


        // Frequency limits and checker come from the current radio descriptor and are captured by
        // the two frequency commit handlers.
        RadioDescriptor desc = Radio.getDescriptor();
        int f_min = desc.getFreqLow();
        int f_max = desc.getFreqHigh();
        RadioDescriptor.FrequencyChecker f_checker = desc.getFrequencyChecker();

        tbl_col_name.setCellValueFactory((CellDataFeatures<Channel, String> p) -> {
            final Channel attr = p.getValue();
            return (attr.getName());
        });
        tbl_col_name.setCellFactory(TextFieldTableCell.forTableColumn());
        tbl_col_name.setOnEditCommit(evt -> {
            // The row is found from the edit position in the table's items, which are the entries
            // of data.
            final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            ch.setName(evt.getNewValue());
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            // Observers receive the edited channel's Document; setChanged must come first or
            // notifyObservers sends nothing.
            notifyObservers(ch.getConfigurationSection());
        });
        tbl_col_frx.setCellValueFactory((CellDataFeatures<Channel, String> p) -> {
            final Channel attr = p.getValue();
            return (attr.getFrx());
        });
        tbl_col_frx.setCellFactory(TextFieldTableCell.forTableColumn());
        tbl_col_frx.setOnEditCommit(evt -> {
            final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            // Fallback used if parsing or checking throws IllegalArgumentException: the lower
            // limit as a plain integer, so e.g. typing "abc" stores f_min.
            String f = Integer.toString(f_min);
            try {
                // Parsed against the radio limits, then passed through the descriptor's checker,
                // whose result replaces the value; the cast to int drops any fraction before
                // formatting in Hz.
                double hz = FrequencyParser.toHz(evt.getNewValue(), f_min, f_max);
                hz = f_checker.check(hz);
                f = FrequencyParser.hzToFormat(FrequencyParser.HZ, (int) hz);
            } catch (IllegalArgumentException ignored) {}
            // Setting "0" first makes the property change even when f equals its current value, so
            // a change event always fires and bound cells show the normalized text; the document
            // ends up holding f.
            ch.setFrx("0");
            ch.setFrx(f);
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });

        tbl_col_ftx.setCellValueFactory((CellDataFeatures<Channel, String> p) -> {
            final Channel attr = p.getValue();
            return (attr.getFtx());
        });
        tbl_col_ftx.setCellFactory(TextFieldTableCell.forTableColumn());
        tbl_col_ftx.setOnEditCommit(evt -> {
            final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            // Same parse, check and fallback rules as the receive frequency handler.
            String f = Integer.toString(f_min);
            try {
                double hz = FrequencyParser.toHz(evt.getNewValue(), f_min, f_max);
                hz = f_checker.check(hz);
                f = FrequencyParser.hzToFormat(FrequencyParser.HZ, (int) hz);
            } catch (IllegalArgumentException ignored) {}
            ch.setFtx("0");
            ch.setFtx(f);
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });

        // Both sub-tone columns use this list, the same one the sub-tone translations search, so
        // each choice maps back to an index.
        ObservableList<String> d_list = RadioGUIUtils.getSubTonesListDR25();
        tbl_col_pl_rx.setCellValueFactory((CellDataFeatures<Channel, String> p) -> {
            final Channel attr = p.getValue();
            return attr.getRxPlDpl();
        });
        tbl_col_pl_rx.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_pl_rx.setOnEditCommit(evt -> {
            final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            ch.setRxPlDpl(evt.getNewValue());
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });

        tbl_col_pl_tx.setCellValueFactory((CellDataFeatures<Channel, String> p) -> {
            final Channel attr = p.getValue();
            return attr.getTxPlDpl();
        });
        tbl_col_pl_tx.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_pl_tx.setOnEditCommit(evt -> {
            final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            ch.setTxPlDpl(evt.getNewValue());
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });

        tbl_col_pow.setCellValueFactory((CellDataFeatures<Channel, String> p) -> {
            final Channel attr = p.getValue();
            return (attr.getPower());
        });
        tbl_col_pow.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getPowList()));
        tbl_col_pow.setOnEditCommit(evt -> {
            final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            ch.setPower(evt.getNewValue());
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        tbl_col_mode.setCellValueFactory((CellDataFeatures<Channel, String> p) -> {
            final Channel attr = p.getValue();
            return (attr.getMode());
        });
        // Same keys and order as getModeList, so modeValue2Idx finds each chosen text.
        d_list = FXCollections.observableArrayList( rb.getString("key.ch_mixed"), rb.getString("key.ch_analog"), rb.getString("key.ch_digital") );
        tbl_col_mode.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_mode.setOnEditCommit(evt -> {
            final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            ch.setMode(evt.getNewValue());
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        tbl_col_rptr.setCellValueFactory((CellDataFeatures<Channel, String> p) -> {
            final Channel attr = p.getValue();
            return (attr.getRptr());
        });
        // Matches getRptrList, so setRptr finds each choice at positions 0 to 2.
        d_list = FXCollections.observableArrayList( rb.getString("off"), rb.getString("on"), rb.getString("auto") );
        tbl_col_rptr.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_rptr.setOnEditCommit(evt -> {
            final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            ch.setRptr(evt.getNewValue());
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        tbl_col_on.setCellValueFactory((CellDataFeatures<Channel, String> p) -> {
            final Channel attr = p.getValue();
            return (attr.getOn());
        });
        // Only the first two repeater texts, which limits activation to stored index 0 or 1.
        d_list = FXCollections.observableArrayList( rb.getString("off"), rb.getString("on"));
        tbl_col_on.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_on.setOnEditCommit(evt -> {
            final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            ch.setOn(evt.getNewValue());
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });
        tbl_col_band.setCellValueFactory((CellDataFeatures<Channel, String> p) -> p.getValue().getBand());
        tbl_col_band.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getBandsList()));
        tbl_col_band.setOnEditCommit(evt -> {
            final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            ch.setBand(evt.getNewValue());
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });

        // One colour code list serves both the receive and transmit columns.
        d_list = RadioGUIUtils.getCCList();
        tbl_col_rx_cc.setCellValueFactory((CellDataFeatures<Channel, String> p) -> {
            final Channel attr = p.getValue();
            return attr.getRxCC();
        });
        tbl_col_rx_cc.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_rx_cc.setOnEditCommit(evt -> {
            final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            ch.setRxCC(evt.getNewValue());
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });

        tbl_col_tx_cc.setCellValueFactory((CellDataFeatures<Channel, String> p) -> {
            final Channel attr = p.getValue();
            return attr.getTxCC();
        });
        tbl_col_tx_cc.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
        tbl_col_tx_cc.setOnEditCommit(evt -> {
            final Channel ch = evt.getTableView().getItems().get(evt.getTablePosition().getRow());
            ch.setTxCC(evt.getNewValue());
            last_action = LAST_ACTION_CHAN_UPDATED;
            setChanged();
            notifyObservers(ch.getConfigurationSection());
        });

        // Once bound, rows added to or cleared from data by setConfiguration show up in the table.
        tblView.setItems(data);

        // Items "0" to "9" are in order, so each item's text equals its index; setConfiguration
        // relies on this when it selects by the stored text.
        d_list = FXCollections.observableArrayList( "0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        sql_level.setItems(d_list);
        HelpDisplay.addHelp(sql_level, "help.sql_level_dr25");
        // Items "1" to "8" sit at indexes 0 to 7 and the document stores the index, so e.g. a
        // stored "2" selects item "3".
        d_list = FXCollections.observableArrayList( "1", "2", "3", "4", "5", "6", "7", "8");
        c_channel.setItems(d_list);
        HelpDisplay.addHelp(c_channel, "help.current_ch_dr25");
    }

    public ChannelsTablePaneController() {
        // Created here so initialize can bind it to the table.
        data = FXCollections.observableArrayList();
    }
    /**
     * sets documents storage for this controller
     * @param c documents storage
     */
    public void setConfiguration(DocumentsStorage c) {
        // The storage reference is replaced even by null, and a null argument returns before the
        // rows or selectors are touched.
        storage = c;
        if(null == c) return;
        // find all channel_settings
        Set<Document> channs = storage.getDocuments("chan_setts");
        // Rows are replaced, not merged, and their order follows the iteration order of the
        // returned Set.
        data.clear();
        for(Document cs: channs) {
            data.add(new Channel(cs));
        }
        // find or create main_settings
        Set<Document> main_setts = storage.getDocuments("main_sets");
        Document cs;
        if(main_setts.isEmpty()) {
            // With no main settings present, a new section is created and saved, so the reads
            // below have values to use.
            cs = ConfigurationUtils.newMainSettingsConfigurationSection(storage);
            storage.saveDocument(cs);
        } else {
            // When several main settings documents exist, whichever one the array puts first is
            // used.
            cs = (Document) main_setts.toArray()[0];
        }
        // Selected by item text through select(Object), which works because each sql_level item
        // equals its index.
        sql_level.getSelectionModel().select(cs.getValue("sql_level"));
        // Selected by index; the stored value must parse as an int, otherwise parseInt throws
        // NumberFormatException.
        c_channel.getSelectionModel().select(Integer.parseInt(cs.getValue("current_channel")));
    }

    @FXML
    public void onChangeAction(ActionEvent event) {
        Object src = event.getSource();
        Set<Document> main_setts = storage.getDocuments("main_sets");
        Document cs;
        if(main_setts.isEmpty()) {
            cs = ConfigurationUtils.newMainSettingsConfigurationSection(storage);
        } else {
            cs = (Document) main_setts.toArray()[0];
        }
        if(src == sql_level) {
            // The index, not the item, is stored as decimal text; with nothing selected,
            // getSelectedIndex gives -1.
            String newValue = "" + sql_level.getSelectionModel().getSelectedIndex();
            cs.setValue("sql_level", newValue);
        } else if(src == c_channel) {
            String newValue = "" + c_channel.getSelectionModel().getSelectedIndex();
            cs.setValue("current_channel", newValue);
        }
    }
}
