/*
 * Shows the channel records of a radio configuration in an editable JavaFX table and writes each
 * cell edit straight back to the matching configuration document. setConfiguration fills the
 * shared data list with one Channel per "chan_setts" document whose mode is not 2, and initialize
 * gives each column a Channel getter, a text or combo-box editor and a commit handler. Each commit
 * handler calls a Channel setter, which updates both the displayed property and the document. It
 * then records the action in last_action and notifies observers with the changed document.
 * Observers can read getLastAction during that notification to tell an update from a deletion made
 * through the row context menu.
 */
package arg.radio.a73.gui;

import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.gui.utils.FrequencyParser;
import gen.gui.utils.RadioGUIUtils;
import gen.radio.Radio;
import gen.radio.RadioDescriptor;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;

/**
 * Extends java.util.Observable so other code can react to edits; every notification sent here
 * passes the affected Document as its argument.
 */
public class ChannelsTablePaneController extends Observable implements Initializable{
  /**
   * Values that last_action can hold; observers compare getLastAction() against these after being
   * notified.
   */
  public static final int LAST_ACTION_NO_ACTION = 0;
  public static final int LAST_ACTION_CHAN_UPDATED = 1;
  public static final int LAST_ACTION_CHAN_DELETED = 2;
  
  /**
   * Injected by FXMLLoader from the matching fx:id before initialize runs; each column shows one
   * Channel value as a string.
   */
  @FXML private TableView<Channel> tblView;
  @FXML private TableColumn<Channel,String> tbl_col_name;
  @FXML private TableColumn<Channel,String> tbl_col_frx;
  @FXML private TableColumn<Channel,String> tbl_col_ftx;
  @FXML private TableColumn<Channel,String> tbl_col_pl_rx;
  @FXML private TableColumn<Channel,String> tbl_col_pl_tx;
  @FXML private TableColumn<Channel,String> tbl_col_sql;
  @FXML private TableColumn<Channel,String> tbl_col_pow;
  @FXML private TableColumn<Channel,String> tbl_col_tot;
  @FXML private TableColumn<Channel,String> tbl_col_mode;
  @FXML private TableColumn<Channel,String> tbl_col_band;
  @FXML private TableColumn<Channel,String> tbl_col_a_polit;
  @FXML private TableColumn<Channel,String> tbl_col_rx_cc;
  @FXML private TableColumn<Channel,String> tbl_col_tx_cc;
  @FXML private TableColumn<Channel,String> tbl_col_ts;
  @FXML private TableColumn<Channel,String> tbl_col_d_polit;
  @FXML private TableColumn<Channel,String> tbl_col_rx_list;
  @FXML private TableColumn<Channel,String> tbl_col_tx_cont;
    /**
     * Rows shown in tblView: refilled by setConfiguration and shrunk by the context-menu remove
     * action.
     */
    private final ObservableList<Channel> data;

  /**
   * Row model wrapping one channel Document. Setters update the JavaFX property and the document
   * together, while getters for enumerated fields re-read the document each time and convert the
   * stored index to display text through RadioGUIUtils.
   */
  public static class Channel{
    private final StringProperty id;
    private final StringProperty name;
    private final StringProperty frx;
    private final StringProperty ftx;
    private final StringProperty sql;
    private final StringProperty power;
    private final StringProperty mode;
    private final StringProperty rx_pl_dpl;
    private final StringProperty tx_pl_dpl;
    private final StringProperty band;
    private final StringProperty rx_cc;
    private final StringProperty tx_cc;
    private final StringProperty tot;
    private final StringProperty analog_polit;
    private final StringProperty digital_polit;
    private final StringProperty ts;
    /**
     * The document every setter writes to; observers receive this same instance, and the remove
     * action deletes it from storage.
     */
    private final Document sec;
    
    /**
     * Only id, name, both frequencies and both CC values are copied from the document here; the
     * other properties start empty and are filled on their first getter call.
     */
    public Channel(Document sec){
      this.sec=sec;
      id=new SimpleStringProperty(sec.getValue("chan_id"));
      name=new SimpleStringProperty(sec.getValue("chan_name"));
      frx=new SimpleStringProperty(sec.getValue("rx_freq"));
      ftx=new SimpleStringProperty(sec.getValue("tx_freq"));
      sql=new SimpleStringProperty();
      power=new SimpleStringProperty();
      mode=new SimpleStringProperty();
      rx_pl_dpl=new SimpleStringProperty();
      tx_pl_dpl=new SimpleStringProperty();
      band=new SimpleStringProperty();
      rx_cc=new SimpleStringProperty(sec.getValue("rx_cc"));
      tx_cc=new SimpleStringProperty(sec.getValue("tx_cc"));
      tot=new SimpleStringProperty();
      analog_polit=new SimpleStringProperty();
      digital_polit=new SimpleStringProperty();
      ts=new SimpleStringProperty();
    }
    
    public StringProperty getName(){return name;}
    public StringProperty getID(){return id;}
    public Document getConfigurationSection(){return sec;}

    /**
     * Updates the property and the document together; the frequency and CC setters follow this
     * pattern with no value conversion.
     */
    public void setName(String n){
      name.setValue(n);
      sec.setValue("chan_name", n);
    }
    public void setFrx(String f){
      frx.setValue(f);
      sec.setValue("rx_freq", f);
    }
    public void setFtx(String f){
      ftx.setValue(f);
      sec.setValue("tx_freq", f);
    }
    public StringProperty getFrx(){return frx;}
    public StringProperty getFtx(){return ftx;}
    
    /**
     * Overwrites the property from the document on every call, so the value the table receives
     * follows the document rather than whatever an earlier set left in the property.
     */
    public StringProperty getSql(){
      sql.set(RadioGUIUtils.sqlIdx2Value(sec.getValue("sql")));
      return sql;
    }
    
    /**
     * Keeps the display text in the property but stores the converted index in the document, the
     * reverse of getSql; the other enumerated setters below work the same way with their own
     * conversions.
     */
    public void setSql(String v){
      sql.set(v);
      sec.setValue("sql", RadioGUIUtils.sqlValue2Idx(v));
    }

    public StringProperty getPower(){
      power.set(RadioGUIUtils.powIdx2Value(sec.getValue("power")));
      return power;
    }
    
    public void setPower(String v){
      power.set(v);
      sec.setValue("power", RadioGUIUtils.powValue2Idx(v));
    }

    public StringProperty getMode(){
      mode.set(RadioGUIUtils.modeIdx2Value(sec.getValue("mode")));
      return mode;
    }
    
    public void setMode(String v){
      mode.set(v);
      sec.setValue("mode", RadioGUIUtils.modeValue2Idx(v));
    }

    public StringProperty getRxPlDpl(){
      rx_pl_dpl.set(RadioGUIUtils.subTonesIdx2Value(sec.getValue("rx_pl_dpl")));
      return rx_pl_dpl;
    }
    
    public void setRxPlDpl(String v){
      rx_pl_dpl.setValue(v);
      sec.setValue("rx_pl_dpl", RadioGUIUtils.subTonesValue2Idx(v));
    }

    public StringProperty getTxPlDpl(){
      tx_pl_dpl.set(RadioGUIUtils.subTonesIdx2Value(sec.getValue("tx_pl_dpl")));
      return tx_pl_dpl;
    }
    
    public void setTxPlDpl(String v){
      tx_pl_dpl.setValue(v);
      sec.setValue("tx_pl_dpl", RadioGUIUtils.subTonesValue2Idx(v));
    }
    
    public StringProperty getBand(){
      band.set(RadioGUIUtils.bandsIdx2Value(sec.getValue("band")));
      return band;
    }
    
    public void setBand(String v){
      band.set(v);
      sec.setValue("band", RadioGUIUtils.bandsValue2Idx(v));
    }
    
    /**
     * Unlike the enumerated getters, this returns the value read at construction or last set,
     * without re-reading the document; CC values are stored exactly as shown.
     */
    public StringProperty getRxCC(){
      return rx_cc;
    }
    
    public void setRxCC(String v){
      rx_cc.setValue(v);
      sec.setValue("rx_cc", v);
    }
    
    public StringProperty getTxCC(){
      return tx_cc;
    }
    
    public void setTxCC(String v){
      tx_cc.setValue(v);
      sec.setValue("tx_cc", v);
    }
    
    public StringProperty getTot(){
      tot.set(RadioGUIUtils.totIdx2Value(sec.getValue("tot")));
      return tot;
    }
    
    public void setTot(String v){
      tot.set(v);
      sec.setValue("tot", RadioGUIUtils.totValue2Idx(v));
    }
    
    public StringProperty getAnalogPolit(){
      analog_polit.set(RadioGUIUtils.analogPolitIdx2Value(sec.getValue("analog_polit")));
      return analog_polit;
    }
    
    public void setAnalogPolit(String v){
      analog_polit.set(v);
      sec.setValue("analog_polit", RadioGUIUtils.analogPolitValue2Idx(v));
    }
    
    public StringProperty getDigitalPolit(){
      digital_polit.set(RadioGUIUtils.digitalPolitIdx2Value(sec.getValue("digital_polit")));
      return digital_polit;
    }
    
    public void setDigitalPolit(String v){
      digital_polit.set(v);
      sec.setValue("digital_polit", RadioGUIUtils.digitalPolitValue2Idx(v));
    }
    
    public StringProperty getTS(){
      ts.set(RadioGUIUtils.tsIdx2Value(sec.getValue("ts")));
      return ts;
    }
    
    public void setTS(String v){
      ts.set(v);
      sec.setValue("ts", RadioGUIUtils.tsValue2Idx(v));
    }
    
    /**
     * Returns a fresh property on each call, built by converting the contact ID in the document to
     * its name; nothing keeps a reference to it, so setTxContact writes only the document.
     */
    public StringProperty getTxContact(){
      String id = sec.getValue("tx_contact");
      return new SimpleStringProperty(RadioGUIUtils.contactID2Name(id));
    }
    
    public void setTxContact(String name){
      sec.setValue("tx_contact", RadioGUIUtils.contactName2ID(name));
    }
    
    /**
     * Same pattern as getTxContact, mapping the stored receive-list ID to its name.
     */
    public StringProperty getRxList(){
      String id = sec.getValue("rx_list");
      return new SimpleStringProperty(RadioGUIUtils.rxListID2Name(id));
    }
    
    public void setRxList(String name){
      sec.setValue("rx_list", RadioGUIUtils.rxListName2ID(name));
    }
  }

  /**
   * Set by setConfiguration; the row context menu's remove action calls it, so it must be set
   * before a channel is removed.
   */
  private DocumentsStorage storage = null;
  /**
   * Kind of the most recent change; every handler sets it before notifyObservers, so observers
   * read the value matching the notification.
   */
  private int last_action = ChannelsTablePaneController.LAST_ACTION_NO_ACTION;

  public int getLastAction(){return last_action;}
  
  @Override
  public void initialize(URL location, ResourceBundle rb){
    // Frequency limits and the checker are read once from the current radio's descriptor and
    // captured by the two frequency commit handlers below.
    RadioDescriptor desc = Radio.getDescriptor();
    final int f_min = desc.getFreqLow();
    final int f_max = desc.getFreqHigh();
    final RadioDescriptor.FrequencyChecker f_checker = desc.getFrequencyChecker();
    
    // TextFieldTableCell commits the raw typed text, and the name is stored unchanged with no
    // parsing.
    tbl_col_name.setCellValueFactory((TableColumn.CellDataFeatures<Channel,String> cellData) -> {return cellData.getValue().getName();});
    tbl_col_name.setCellFactory(TextFieldTableCell.forTableColumn());
    // Each handler finds the row's Channel from the event's table position and writes through its
    // setter; setChanged must come before notifyObservers, or java.util.Observable sends nothing.
    tbl_col_name.setOnEditCommit((CellEditEvent<Channel,String> evt) -> {
      Channel ch=evt.getTableView().getItems().get(evt.getTablePosition().getRow());
      ch.setName(evt.getNewValue());
      this.last_action = ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED;
      setChanged();notifyObservers(ch.getConfigurationSection());
    });
    
    tbl_col_frx.setCellValueFactory((TableColumn.CellDataFeatures<Channel,String> cellData) -> {return cellData.getValue().getFrx();});
    tbl_col_frx.setCellFactory(TextFieldTableCell.forTableColumn());
    tbl_col_frx.setOnEditCommit((CellEditEvent<Channel,String> evt) -> {
      Channel ch=evt.getTableView().getItems().get(evt.getTablePosition().getRow());
      // Fallback value: if parsing or checking throws IllegalArgumentException, the frequency
      // becomes f_min written as plain digits.
      String f=Integer.toString(f_min);
      try{
        // toHz parses the typed text against the radio's low and high limits, and the checker may
        // adjust the result; the (int) cast below drops any fraction, so 145500000.7 becomes
        // 145500000 before formatting in HZ.
        double hz=FrequencyParser.toHz(evt.getNewValue(), f_min, f_max);
        hz=f_checker.check(hz);
        f = FrequencyParser.hzToFormat(FrequencyParser.HZ, (int)hz);
      }catch(IllegalArgumentException ex){}
     
      // Setting "0" first makes the next set a real change even when f equals the stored text,
      // because a StringProperty notifies listeners only when its value differs; listeners of frx
      // such as the cell then see f. The document briefly holds "0" too.
      ch.setFrx("0");
      ch.setFrx(f);
      this.last_action = ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED;
      setChanged();notifyObservers(ch.getConfigurationSection());
    });

    tbl_col_ftx.setCellValueFactory((TableColumn.CellDataFeatures<Channel,String> cellData) -> {return cellData.getValue().getFtx();});
    tbl_col_ftx.setCellFactory(TextFieldTableCell.forTableColumn());
    tbl_col_ftx.setOnEditCommit((CellEditEvent<Channel,String> evt) -> {
      Channel ch=evt.getTableView().getItems().get(evt.getTablePosition().getRow());
      String f=Integer.toString(f_min);
      try{
        double hz=FrequencyParser.toHz(evt.getNewValue(),f_min,f_max);
        hz=f_checker.check(hz);
        f = FrequencyParser.hzToFormat(FrequencyParser.HZ, (int)hz);
      }catch(IllegalArgumentException ex){}
      
      // Same parse, f_min fallback and "0" reset as the receive frequency, applied to the transmit
      // frequency.
      ch.setFtx("0");
      ch.setFtx(f);
      this.last_action = ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED;
      setChanged();notifyObservers(ch.getConfigurationSection());
    });
    
    // One sub-tone list serves both PL columns. d_list is reassigned later for the CC list, so as
    // a non-final local it cannot be captured in a lambda and is only passed directly.
    ObservableList<String> d_list = RadioGUIUtils.getSubTonesList();
    tbl_col_pl_rx.setCellValueFactory((TableColumn.CellDataFeatures<Channel,String> cellData) -> {return cellData.getValue().getRxPlDpl();});
    tbl_col_pl_rx.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
    tbl_col_pl_rx.setOnEditCommit((CellEditEvent<Channel,String> evt) -> {
      Channel ch=evt.getTableView().getItems().get(evt.getTablePosition().getRow());
      ch.setRxPlDpl(evt.getNewValue());
      this.last_action = ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED;
    setChanged();notifyObservers(ch.getConfigurationSection());
    });
    
    tbl_col_pl_tx.setCellValueFactory((TableColumn.CellDataFeatures<Channel,String> cellData) -> {return cellData.getValue().getTxPlDpl();});
    tbl_col_pl_tx.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
    tbl_col_pl_tx.setOnEditCommit((CellEditEvent<Channel,String> evt) -> {
      Channel ch=evt.getTableView().getItems().get(evt.getTablePosition().getRow());
      ch.setTxPlDpl(evt.getNewValue());
      this.last_action = ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED;
      setChanged();notifyObservers(ch.getConfigurationSection());
    });

    // Combo-box columns like this one offer a fixed list from RadioGUIUtils, and the chosen text
    // goes to a setter that converts it back to the stored index.
    tbl_col_sql.setCellValueFactory((TableColumn.CellDataFeatures<Channel,String> cellData) -> {return cellData.getValue().getSql();});
    tbl_col_sql.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getSqlList()));
    tbl_col_sql.setOnEditCommit((CellEditEvent<Channel,String> evt) -> {
      Channel ch=evt.getTableView().getItems().get(evt.getTablePosition().getRow());
      ch.setSql(evt.getNewValue());
      this.last_action = ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED;
      setChanged();notifyObservers(ch.getConfigurationSection());
    });

    tbl_col_pow.setCellValueFactory((TableColumn.CellDataFeatures<Channel,String> cellData) -> {return cellData.getValue().getPower();});
    tbl_col_pow.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getPowList()));
    tbl_col_pow.setOnEditCommit((CellEditEvent<Channel,String> evt) -> {
      Channel ch=evt.getTableView().getItems().get(evt.getTablePosition().getRow());
      ch.setPower(evt.getNewValue());
      this.last_action = ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED;
      setChanged();notifyObservers(ch.getConfigurationSection());
    });
    
    //TOT
    tbl_col_tot.setCellValueFactory((TableColumn.CellDataFeatures<Channel,String> cellData) -> {return cellData.getValue().getTot();});
    tbl_col_tot.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getTotList()));
    tbl_col_tot.setOnEditCommit((CellEditEvent<Channel,String> evt) -> {
      Channel ch=evt.getTableView().getItems().get(evt.getTablePosition().getRow());
      ch.setTot(evt.getNewValue());
      this.last_action = ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED;
      setChanged();notifyObservers(ch.getConfigurationSection());
    });
    
    //MODE
    tbl_col_mode.setCellValueFactory((TableColumn.CellDataFeatures<Channel,String> cellData) -> {return cellData.getValue().getMode();});
    tbl_col_mode.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getModeList()));
    tbl_col_mode.setOnEditCommit((CellEditEvent<Channel,String> evt) -> {
      Channel ch=evt.getTableView().getItems().get(evt.getTablePosition().getRow());
      ch.setMode(evt.getNewValue());
      this.last_action = ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED;
      setChanged();notifyObservers(ch.getConfigurationSection());
    });
    //BAND
    tbl_col_band.setCellValueFactory((TableColumn.CellDataFeatures<Channel,String> cellData) -> {return cellData.getValue().getBand();});
    tbl_col_band.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getBandsList()));
    tbl_col_band.setOnEditCommit((CellEditEvent<Channel,String> evt) -> {
      Channel ch=evt.getTableView().getItems().get(evt.getTablePosition().getRow());
      ch.setBand(evt.getNewValue());
      this.last_action = ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED;
      setChanged();notifyObservers(ch.getConfigurationSection());
    });
    //A_POLIT
    tbl_col_a_polit.setCellValueFactory((TableColumn.CellDataFeatures<Channel,String> cellData) -> {return cellData.getValue().getAnalogPolit();});
    tbl_col_a_polit.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getAnalogPolitList()));
    tbl_col_a_polit.setOnEditCommit((CellEditEvent<Channel,String> evt) -> {
      Channel ch=evt.getTableView().getItems().get(evt.getTablePosition().getRow());
      ch.setAnalogPolit(evt.getNewValue());
      this.last_action = ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED;
      setChanged();notifyObservers(ch.getConfigurationSection());
    });
    //RX CC
    d_list=RadioGUIUtils.getCCList();
    tbl_col_rx_cc.setCellValueFactory((TableColumn.CellDataFeatures<Channel,String> cellData) -> {return cellData.getValue().getRxCC();});
    tbl_col_rx_cc.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
    tbl_col_rx_cc.setOnEditCommit((CellEditEvent<Channel,String> evt) -> {
      Channel ch=evt.getTableView().getItems().get(evt.getTablePosition().getRow());
      ch.setRxCC(evt.getNewValue());
      this.last_action = ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED;
      setChanged();notifyObservers(ch.getConfigurationSection());
    });
    //TX CC
    tbl_col_tx_cc.setCellValueFactory((TableColumn.CellDataFeatures<Channel,String> cellData) -> {return cellData.getValue().getTxCC();});
    tbl_col_tx_cc.setCellFactory(ComboBoxTableCell.forTableColumn(d_list));
    tbl_col_tx_cc.setOnEditCommit((CellEditEvent<Channel,String> evt) -> {
      Channel ch=evt.getTableView().getItems().get(evt.getTablePosition().getRow());
      ch.setTxCC(evt.getNewValue());
      this.last_action = ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED;
      setChanged();notifyObservers(ch.getConfigurationSection());
    });
    //D_POLIT
    tbl_col_d_polit.setCellValueFactory((TableColumn.CellDataFeatures<Channel,String> cellData) -> {return cellData.getValue().getDigitalPolit();});
    tbl_col_d_polit.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getDigitalPolitList()));
    tbl_col_d_polit.setOnEditCommit((CellEditEvent<Channel,String> evt) -> {
      Channel ch=evt.getTableView().getItems().get(evt.getTablePosition().getRow());
      ch.setDigitalPolit(evt.getNewValue());
      this.last_action = ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED;
      setChanged();notifyObservers(ch.getConfigurationSection());
    });
    //TS
    tbl_col_ts.setCellValueFactory((TableColumn.CellDataFeatures<Channel,String> cellData) -> {return cellData.getValue().getTS();});
    tbl_col_ts.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getTsList()));
    tbl_col_ts.setOnEditCommit((CellEditEvent<Channel,String> evt) -> {
      Channel ch=evt.getTableView().getItems().get(evt.getTablePosition().getRow());
      ch.setTS(evt.getNewValue());
      this.last_action = ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED;
      setChanged();notifyObservers(ch.getConfigurationSection());
    });
    //TX CONTACT
    tbl_col_tx_cont.setCellValueFactory((TableColumn.CellDataFeatures<Channel,String> cellData) -> {return cellData.getValue().getTxContact();});
    // Contact names are the combo choices; setTxContact maps the chosen name back to an ID before
    // storing it.
    tbl_col_tx_cont.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getContactNameList()));
    tbl_col_tx_cont.setOnEditCommit((CellEditEvent<Channel,String> evt) -> {
      Channel ch=evt.getTableView().getItems().get(evt.getTablePosition().getRow());
      ch.setTxContact(evt.getNewValue());
      this.last_action = ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED;
      setChanged();notifyObservers(ch.getConfigurationSection());
    });
    //RX LIST
    tbl_col_rx_list.setCellValueFactory((TableColumn.CellDataFeatures<Channel,String> cellData) -> {return cellData.getValue().getRxList();});
    // Receive-list names are offered here, and setRxList turns the chosen name back into the ID
    // kept in the document.
    tbl_col_rx_list.setCellFactory(ComboBoxTableCell.forTableColumn(RadioGUIUtils.getRxListsNames()));
    tbl_col_rx_list.setOnEditCommit((CellEditEvent<Channel,String> evt) -> {
      Channel ch=evt.getTableView().getItems().get(evt.getTablePosition().getRow());
      ch.setRxList(evt.getNewValue());
      this.last_action = ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED;
      setChanged();notifyObservers(ch.getConfigurationSection());
    });
    
    // Builds each row with its own context menu whose single item removes that row's channel.
    tblView.setRowFactory(tableView -> {
      final TableRow<Channel> row = new TableRow<>();
      final ContextMenu contextMenu = new ContextMenu();
      
      // The label comes from the resource bundle given to initialize; getString throws
      // MissingResourceException if the key is absent.
      final MenuItem removeMenuItem = new MenuItem(rb.getString("key.remove_channel"));
      removeMenuItem.setOnAction(event -> {
        Channel ch = row.getItem();
        // Removes the document from storage first, then the row from the table. Observers then
        // receive the removed document with last_action set to the deleted value.
        storage.removeDocument(ch.getConfigurationSection());
        tblView.getItems().remove(ch);
        
        this.last_action = ChannelsTablePaneController.LAST_ACTION_CHAN_DELETED;
        setChanged();notifyObservers(ch.getConfigurationSection());
      });
      contextMenu.getItems().add(removeMenuItem);
      /// Set context menu on row, but use a binding to make it only show for non-empty rows:
      row.contextMenuProperty().bind(
	Bindings.when(row.emptyProperty())
	.then((ContextMenu)null)
	.otherwise(contextMenu)
      );
      return row;
    });
    
    // Binds the table to data once; later setConfiguration calls change the list's contents, not
    // the table's item list.
    tblView.setItems(data);
  }
  
    /**
     * Runs before FXML injection and initialize, so data exists when initialize hands it to
     * tblView.
     */
    public ChannelsTablePaneController(){
      data=FXCollections.observableArrayList();
    }
    
    /**
     * Stores the argument even when it is null, but a null argument returns early and leaves the
     * current rows in place. Otherwise data is cleared and refilled in the iteration order of the
     * returned Set.
     */
    public void setConfiguration(DocumentsStorage c){
      this.storage = c;
      if(null==c)
	return;
      
      Set<Document> channs = storage.getDocuments("chan_setts");
      data.clear();
      for(Document cs : channs){
	// Any other mode, for example 0 or 1, yields a row; skipped documents stay in storage
	// untouched and are simply not shown.
	if(cs.getValueInt("mode", 0) == 2)//channels with mode 2 are not listed
	  continue;
	data.add(new Channel(cs));
      }
    }
}
