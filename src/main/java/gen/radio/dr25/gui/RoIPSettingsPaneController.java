/*
 * Shows and edits the RoIP node list kept in a DocumentsStorage, plus the RoIP master on/off
 * switch. Each "roip_node_setts" document is one of ten slots whose node_mode is "0" (auto), "1"
 * (fixed) or "2" (free). The table lists only the auto and fixed slots; adding a node claims a
 * free slot, and removing one turns its slot back to free. initialize must run before
 * setConfiguration, because it sets the resource bundle that RoIPNode needs. setConfiguration must
 * run before onChangeAction, which reads conf.
 */
package gen.radio.dr25.gui;

import gen.configurations.Document;
import gen.configurations.DocumentHashMap;
import gen.configurations.DocumentsStorage;
import gen.gui.utils.IPAddressTextFormatter;
import gen.gui.utils.ValueLimitTextFormatter;
import gen.radio.HelpDisplay;

import java.net.URL;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Function;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.util.Callback;

public class RoIPSettingsPaneController extends Observable implements Initializable {

	public static class RoIPNode {
		/**
		 * Shared by every RoIPNode and read by the constructor, so it must be set before the first
		 * node is built.
		 */
		private static ResourceBundle rb = null;
		private final StringProperty socket;
		private final StringProperty mode;
		/**
		 * Backing configuration section; removing a row writes the free-slot values back through
		 * it.
		 */
		private final gen.configurations.documents.RoIPNode sec;

		public static void setResourceBundle(ResourceBundle rb) {
			RoIPNode.rb = rb;
		}
		
		public RoIPNode(gen.configurations.documents.RoIPNode cs) {
			this.sec = cs;
			this.socket = new SimpleStringProperty(cs.getValue("node_ip") + ":" + cs.getValue("node_port"));
			// Any node_mode other than "1" or "2" is shown as auto.
			switch (cs.getValue("node_mode")) {
			case "1":
				this.mode = new SimpleStringProperty(rb.getString("fixed"));
				break;
			case "2":
				this.mode = new SimpleStringProperty(rb.getString("off"));
				break;
			case "0":
			default:
				this.mode = new SimpleStringProperty(rb.getString("auto"));
				break;
			}
		}
		
		public gen.configurations.documents.RoIPNode getConfigurationSection() {
			return sec;
		}


		public String getSocket() {
			return socket.get();
		}

		public StringProperty socketProperty() {
			return socket;
		}

		public void setSocket(String socket) {
			this.socket.set(socket);
		}
		
		public String getMode() {
			return mode.get();
		}

		public StringProperty modeProperty() {
			return mode;
		}

		public void setMode(String mode) {
			this.mode.set(mode);
		}
	}
	
	
	public static class ActionButtonTableCell<S> extends TableCell<S, Button> {
		private final Button actionButton;

		public ActionButtonTableCell(String label, Function<S, S> function) {
			// Style class that stylesheets can use to target these cells.
			this.getStyleClass().add("action-button-table-cell");

			this.actionButton = new Button(label);
			this.actionButton.setOnAction(
					(ActionEvent e) -> {
						function.apply(getCurrentItem());
					});
			this.actionButton.setMaxWidth(Double.MAX_VALUE);
			this.actionButton.setMaxHeight(25);
			this.actionButton.setMinHeight(25);
			this.actionButton.setPrefHeight(25);
		}

		public S getCurrentItem() {
			// Resolves the row through the cell's index in the table's items, because the cell
			// holds a Button item rather than the row object.
			return getTableView().getItems().get(getIndex());
		}

		/**
		 * Each cell the column creates gets its own button, with the same label and handler.
		 */
		public static <S> Callback<TableColumn<S, Button>, TableCell<S, Button>> forTableColumn(final String label, final Function<S, S> function) {
			return param -> new ActionButtonTableCell<>(label, function);
		}

		@Override
		public void updateItem(Button item, boolean empty) {
			super.updateItem(item, empty);
			// Empty rows show no button, so the handler never runs for an index with no item.
			if (empty) {
				setGraphic(null);
			} else {
				setGraphic(actionButton);
			}
		}
	}
	
	
	@FXML
	private TableView<RoIPNode>     connection_tbl;
	@FXML
	private TableColumn<RoIPNode, String> connection_tbl_sock_col;
	@FXML
	private TableColumn<RoIPNode, String> connection_tbl_mode_col;
	@FXML
	private TableColumn<RoIPNode, Button> connection_tbl_delbtn_col;

	@FXML
	private TextField       new_roip_node_ip;
	@FXML
	private TextField       new_roip_node_port;
	@FXML
	private ComboBox<String> new_roip_node_mode;
	
	@FXML
	private ComboBox<String> roip_master;
	
	@FXML
	private Button add_node_btn;
	
	
	private DocumentsStorage conf = null;

	private final ObservableList<RoIPNode> data = FXCollections.observableArrayList();
	
	@Override
	public void initialize(URL location, ResourceBundle rb) {
		RoIPNode.setResourceBundle(rb);
		
		// Binding to the properties makes later setSocket or setMode calls show up in the table.
		connection_tbl_sock_col.setCellValueFactory(cellData -> cellData.getValue().socketProperty());
		connection_tbl_mode_col.setCellValueFactory(cellData -> cellData.getValue().modeProperty());
		connection_tbl_delbtn_col.setCellFactory(
				ActionButtonTableCell.forTableColumn(rb.getString("key.remove_channel"),
							(RoIPNode p) -> {
								// Removing the row alone would leave the section in use; the three
								// writes below turn it into a free slot that the add button can
								// claim again.
								data.remove(p);
								// mode "2" marks the section as a free slot
								gen.configurations.documents.RoIPNode sec = p.getConfigurationSection();
								sec.setValue("node_ip", "1.1.1.1");
								sec.setValue("node_mode", "2");
								sec.setValue("node_port", "1221");
								return p;
				})
		);
		
		new_roip_node_ip.setTextFormatter(new IPAddressTextFormatter());
		// Caps the port at 65535, the largest 16-bit value.
		new_roip_node_port.setTextFormatter(new ValueLimitTextFormatter((1<<16) - 1));
		
		HelpDisplay.addHelp(new_roip_node_ip, "help.roip_node_ip");
		HelpDisplay.addHelp(new_roip_node_port, "help.roip_node_port");
		
		// Only auto and fixed are offered, so the selected index is also the node_mode code, 0 or
		// 1.
		new_roip_node_mode.setItems(FXCollections.observableArrayList(
				rb.getString("auto"),
				rb.getString("fixed")
				));
		
		HelpDisplay.addHelp(new_roip_node_mode, "help.roip_node_mode");
		
		// This runs before the listener below is added, so the listener does not fire for it; the
		// fields are disabled explicitly further down.
		new_roip_node_mode.getSelectionModel().select(0);
		
		new_roip_node_ip.setText("0.0.0.0");
		new_roip_node_port.setText("0");
		
		new_roip_node_mode.getSelectionModel().selectedItemProperty().addListener(
				(ObservableValue<? extends String> options, String oldValue, String newValue) -> {
					int idx = new_roip_node_mode.getSelectionModel().getSelectedIndex();
					
					// Auto fills the wildcard address and port 0 and locks the fields; fixed
					// clears them so the user can type a target.
					if(idx == 0) {
						new_roip_node_ip.setText("0.0.0.0");
						new_roip_node_port.setText("0");
						new_roip_node_ip.setDisable(true);
						new_roip_node_port.setDisable(true);
					} else {
						new_roip_node_ip.setText("");
						new_roip_node_port.setText("");
						new_roip_node_ip.setDisable(false);
						new_roip_node_port.setDisable(false);
					}
				}
		);

		connection_tbl.setItems(data);

		// Index 0 is off and 1 is on; onChangeAction stores that index as roip_master.
		roip_master.setItems(FXCollections.observableArrayList(
				rb.getString("off"),
				rb.getString("on")
				));

		HelpDisplay.addHelp(roip_master, "help.roip_master");
		
		
		data.addListener(
				(ListChangeListener.Change<? extends RoIPNode> c) -> {
					// At ten nodes every slot is taken, so the fields lock; below that they unlock
					// only in fixed mode.
					if(data.size() >= 10) {
						new_roip_node_ip.setDisable(true);
						new_roip_node_port.setDisable(true);
					} else {
						new_roip_node_ip.setDisable(new_roip_node_mode.getSelectionModel().getSelectedIndex() == 0);
						new_roip_node_port.setDisable(new_roip_node_mode.getSelectionModel().getSelectedIndex() == 0);
					}
				});
		
		// Matches the auto mode selected above, since the selection listener did not fire for it.
		new_roip_node_ip.setDisable(true);
		new_roip_node_port.setDisable(true);
		
		// Recomputes on every change to data, so the mode box, and through the next binding the
		// add button, disable once ten nodes are listed.
		new_roip_node_mode.disableProperty().bind(new BooleanBinding() {
			{
				bind(data);
			}
			@Override
			protected boolean computeValue() {
				return data.size()>=10;
			}
		});
		
		add_node_btn.disableProperty().bind(new_roip_node_mode.disableProperty());
	}
	
	
	public void setConfiguration(DocumentsStorage c) {
		// With a null storage the pane keeps its current contents and conf is not set.
		if(null == c) return;
		Set<Document> sections = c.getDocuments("roip_node_setts");
		if(sections.isEmpty()) {
			// Seeds ten slots with ids 0 to 9 when the storage has none.
			c.saveDocument(gen.configurations.documents.RoIPNode.newConfigurationSection(c, 0, 0));
			c.saveDocument(gen.configurations.documents.RoIPNode.newConfigurationSection(c, 1, 0));
			c.saveDocument(gen.configurations.documents.RoIPNode.newConfigurationSection(c, 2, 0));
			c.saveDocument(gen.configurations.documents.RoIPNode.newConfigurationSection(c, 3, 0));
			c.saveDocument(gen.configurations.documents.RoIPNode.newConfigurationSection(c, 4, 0));
			c.saveDocument(gen.configurations.documents.RoIPNode.newConfigurationSection(c, 5, 0));
			c.saveDocument(gen.configurations.documents.RoIPNode.newConfigurationSection(c, 6, 0));
			c.saveDocument(gen.configurations.documents.RoIPNode.newConfigurationSection(c, 7, 0));
			c.saveDocument(gen.configurations.documents.RoIPNode.newConfigurationSection(c, 8, 0));
			c.saveDocument(gen.configurations.documents.RoIPNode.newConfigurationSection(c, 9, 0));
			
		}
		// Read again so that the sections saved above are included.
		sections = c.getDocuments("roip_node_setts");
		
		data.clear();

		int sections_id = 0;
		for (Document i : sections) {
			final gen.configurations.documents.RoIPNode cs = (gen.configurations.documents.RoIPNode)i;
			// Renumbers node_id from 0 in the set's iteration order, whatever ids were stored.
			cs.setValue("node_id", Integer.toString(sections_id++));
			switch (cs.getValue("node_mode")) {
			case "0":
			case "1":
				data.add(new RoIPNode(cs));
				break;
			// Any other mode, such as "2", is a free slot; its address is reset to the placeholder
			// values and it is not listed.
			default:
				cs.setValue("node_ip", "1.1.1.1");
				cs.setValue("node_port", "1221");
				break;
			}
		}
		
		// If fewer than ten sections exist, more are made with the next ids and marked free, e.g.
		// seven sections yield ids 7, 8 and 9.
		while(sections_id < 10) {
			final gen.configurations.documents.RoIPNode cs = gen.configurations.documents.RoIPNode.newConfigurationSection(c, sections_id++, 0);
			cs.setValue("node_ip", "1.1.1.1");
			cs.setValue("node_port", "1221");
			cs.setValue("node_mode", "2");
		}
		
		sections = c.getDocuments("roip_setts");
		for (Document i : sections) {
			// Each roip_setts document selects in turn, so the last one wins; a missing value
			// selects 0 (off).
			roip_master.getSelectionModel().select(i.getValueInt("roip_master", 0));
		}

		conf = c;
	}
	
	@FXML
	public void onChangeAction(ActionEvent event) {
		Object src = event.getSource();
		if(src == roip_master) {
			Set<Document> roip = conf.getDocuments("roip_setts");
			if(!roip.isEmpty()) {
				// Uses the first roip_setts document in the set; if none exists, a new one is
				// created and saved.
				Document sec = (Document) roip.toArray()[0];
				String newValue = Integer.toString(roip_master.getSelectionModel().getSelectedIndex());
				sec.setValue("roip_master", newValue);
			} else {
				Document sec = new DocumentHashMap();
				sec.setType("roip_setts");
				String newValue = Integer.toString(roip_master.getSelectionModel().getSelectedIndex());
				sec.setValue("roip_master", newValue);
				conf.saveDocument(sec);
			}
		} else if(src == add_node_btn) {
			int i = new_roip_node_mode.getSelectionModel().getSelectedIndex();
			String ip = "0.0.0.0";
			String port = "0";
			
			if(i == 1) {
				ip = new_roip_node_ip.getText();
				port = new_roip_node_port.getText();
				new_roip_node_ip.setText("");
				new_roip_node_port.setText("");
			}
			
			Set<Document> sections = conf.getDocuments("roip_node_setts");
			// Claims only the first free slot (mode "2"); if every slot is in use, nothing is
			// added.
			for(Document s : sections) {
				gen.configurations.documents.RoIPNode cs = (gen.configurations.documents.RoIPNode) s;
				if("2".contentEquals(cs.getValue("node_mode"))) {
					cs.setValue("node_ip", ip);
					cs.setValue("node_port", port);
					cs.setValue("node_mode", new_roip_node_mode.getSelectionModel().getSelectedIndex());
					data.add(new RoIPNode(cs));
					break;
				}
			}
			
		}
	}
}
