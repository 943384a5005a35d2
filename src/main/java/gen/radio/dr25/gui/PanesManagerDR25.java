/*
 * Builds the settings tree for the DR25 family of radios and swaps the matching editor pane into
 * the centre scroll pane when a tree item is picked. load() creates the tree and registers one
 * callback per item. setConfiguration() then binds a DocumentsStorage, rebuilds one sub-item per
 * "chan_setts" document and pushes the storage into the panes already loaded. Every item callback
 * first calls savePrevContent(), which writes back the channel pane's edits before the view
 * changes. Channel items also carry copy and paste menu entries that share the chann_copy field.
 * load() must run before setConfiguration() is given a non-null storage, since load() sets strv
 * and chans_items.
 */
package gen.radio.dr25.gui;

import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.gui.PaneLoader;
import gen.gui.PanesManager;
import gen.gui.mainmenu.MainMenuHandler;
import gen.gui.maintree.SettingsTreeView;
import gen.gui.maintree.TreeItemWithContextMenu;
import gen.gui.maintree.TreeSubItemWithContextMenu;
import gen.radio.Radio;
import gen.radio.dr25.DR25P23RadioDescriptor;
import gen.radio.dr25.DR25P45RadioDescriptor;
import gen.radio.dr25.gui.mainmenu.DR25ActionFwUpdateMenuHandler;
import gen.radio.dr25.gui.mainmenu.DR25PrefsMenuHandler;

import java.util.List;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import belrivio.PRINT;

public class PanesManagerDR25 implements PanesManager
{
    /**
     * Supplies tree labels and menu texts, and is the bundle handed to each pane loader.
     */
    private final ResourceBundle                            rb;

    private final ScrollPane                                center_panel;
    private final TreeView<String>                          settings_tree;
    /**
     * Set by load() and null until then.
     */
    private       SettingsTreeView                          strv = null;
    /**
     * Read when the firmware update item is clicked, not when the menu is built, so setStage() may
     * come after setMenuBar().
     */
    private       Stage                                     m_stage = null;

    private final PaneLoader<RadioInfoController>           plRadioInfo;
    private final PaneLoader<ChannelsTablePaneController>   plChannelsTable;
    private final PaneLoader<RoIPSettingsPaneController>    plRoIPSettings;
    private final PaneLoader<DigitalSettingsPaneController> plDigitalSettings;
    private final PaneLoader<DMRWdtSettingsPaneController>  plDMRWdtSettings;
    private final PaneLoader<DiagnosticSettingsPaneController> plDiagSettings;
    private final PaneLoader<AccessSettingsPaneController>   plAccessSettings;
    private final PaneLoader<ChannelSettingsPaneController>   plChannelSettings;

    private DocumentsStorage                                storage = null;

    /**
     * Parent of the per-channel sub-items; it is created in load() and emptied and refilled in
     * setConfiguration().
     */
    private TreeItem<String>                                chans_items = null;
    /**
     * The Document picked by "copy channel", held by reference, so paste reads its values as they
     * are at paste time; it stays null until the first copy, and while it is null paste does
     * nothing.
     */
    private Document                                        chann_copy = null;

    /**
     * Renames the first child whose id matches, casting every child to TreeSubItemWithContextMenu
     * as addChannel() creates them; with no match the tree is unchanged.
     */
    private void updateName(ObservableList<TreeItem<String>> items, int id, String name)
    {
        for(TreeItem<String> item  : items)
        {
            TreeSubItemWithContextMenu cti = (TreeSubItemWithContextMenu)item;
            if(cti.getId() == id) {
                cti.setValue(name);
                break;
            }
        }
    }

    /**
     * Pulls the edited section from the channel pane, renames its tree item and saves it.
     */
    private void saveSettingsFromChannelPane()
    {
        if(null == storage) return;

        Document section = plChannelSettings.getController().getConfigurationSection();
        if(null != section) {
            try {
                // A chan_id that does not parse as an int only skips the rename; the section is
                // still saved below.
                int id = Integer.parseInt(section.getValue("chan_id"));
                updateName(chans_items.getChildren(), id, section.getValue("chan_name"));
            } catch(NumberFormatException ex) {
                PRINT.LN(ex.getMessage());
            }
            storage.saveDocument(section);
        }
    }

    /**
     * Only the channel pane needs saving when it is left; other panes are left as they are.
     */
    private void savePrevContent()
    {
        Node prev = center_panel.getContent();
        if (prev == null) return;

        if (prev == plChannelSettings.getView()) {
            // The manager is detached first so clearing the pane raises no notifications here,
            // then the section is saved, then the pane's document is dropped so it no longer edits
            // the old section.
            plChannelSettings.getController().deleteObserver(this);
            saveSettingsFromChannelPane();
            plChannelSettings.getController().setChannelSettings(null);
        }
    }

    /**
     * Adds a tree sub-item for one channel document; its chan_id must parse as an int, since a
     * NumberFormatException here is not caught.
     */
    private void addChannel(Document sec)
    {
        int    id    = Integer.parseInt(sec.getValue("chan_id"));
        String name = sec.getValue("chan_name");

        // Both entries look the target up again by its chan_id string in "chan_setts"; the first
        // match wins, and no match does nothing.
        TreeItemWithContextMenu.MenuDescriptor d[] = {
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.copy_channel"), () -> {
                    if (null == storage) return;

                    String id_str_remove = Integer.toString(id);
                    Set<Document> ch_sections = storage.getDocuments("chan_setts");
                    for (Document s : ch_sections) {
                        String id_str = s.getValue("chan_id");
                        if (null == id_str) continue;

                        if (id_str.equals(id_str_remove)) {
                            chann_copy = s;
                            break;
                        }
                    }
                }),
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.paste_channel"), () -> {
                    if (null == storage) return;
                    if (null == chann_copy) return;

                    String id_str_remove = Integer.toString(id);
                    Set<Document> ch_sections = storage.getDocuments("chan_setts");
                    for (Document s : ch_sections) {
                        String id_str = s.getValue("chan_id");
                        if (null == id_str) continue;

                        if (id_str.equals(id_str_remove)) {
                            // The observer is removed while the pane is reloaded with the pasted
                            // values and added back afterwards, the same order used when a channel
                            // item is opened.
                            plChannelSettings.getController().deleteObserver(this);
                            // keep the target channel's own id after copying
                            String old_id = s.getValue("chan_id");
                            s.copy(chann_copy);
                            s.setValue("chan_id", old_id);
                            plChannelSettings.getController().setChannelSettings(s);
                            updateName(chans_items.getChildren(), id, s.getValue("chan_name"));
                            plChannelSettings.getController().addObserver(this);
                            break;
                        }
                    }
                })
        };
        // The id is stored with the item so updateName() can find it later.
        TreeItemWithContextMenu item = new TreeSubItemWithContextMenu(name, d, id);

        // Selecting the item saves the previous pane, loads this document into the channel pane,
        // shows and lays it out, and only then registers as observer.
        strv.addTreeSubItem(chans_items, item, () -> {
            savePrevContent();

            ChannelSettingsPaneController c = plChannelSettings.getController();
            c.setChannelSettings(sec);

            center_panel.setContent(plChannelSettings.getView());
            center_panel.layout();

            c.addObserver(this);
        });
    }

    public PanesManagerDR25(TreeView<String> settings_tree, ScrollPane center_panel, ResourceBundle rb)
    {
        this.rb           = rb;
        this.center_panel = center_panel;
        this.settings_tree= settings_tree;

        plRadioInfo = new PaneLoader<>("/cps/fxml/dr25/RadioInfo.fxml", rb, this);
        plChannelsTable = new PaneLoader<>("/cps/fxml/dr25/ChannelsTablePane.fxml", rb, this);
        plDigitalSettings = new PaneLoader<>("/cps/fxml/dr25/DigitalSettingsPane.fxml", rb, this);
        plAccessSettings = new PaneLoader<>("/cps/fxml/dr25/AccessSettingsPane.fxml", rb, this);
        plRoIPSettings = new PaneLoader<>("/cps/fxml/dr25/RoIPSettingsPane.fxml", rb, this);
        plChannelSettings = new PaneLoader<>("/cps/fxml/dr25/ChannelSettingsPane.fxml", rb, this);
        plDMRWdtSettings = new PaneLoader<>("/cps/fxml/dr25/DMRWdtSettingsPane.fxml", rb, this);
        plDiagSettings = new PaneLoader<>("/cps/fxml/dr25/DiagnosticSettingsPane.fxml", rb, this);
    }

    /**
     * Channel pane notifications reach this method but are ignored; saving is done in
     * savePrevContent() instead.
     */
    @Override
    public void update(Observable o, Object arg) {
    }

    @Override
    public void load()
    {
        String radioString;
        // Unknown descriptor names fall back to the plain DR25 label.
        switch(Radio.getDescriptor().getName())
        {
            default:
                radioString = rb.getString("key.DR25");
                break;
            case "DR25.DMR.135175":
                radioString = rb.getString("key.DR25V");
                break;
            case "DR50.DMR.135175":
                radioString = rb.getString("key.DR50V");
                break;
            case "DR50.DMR.430470":
                radioString = rb.getString("key.DR50");
                break;
        }
        // Appends the band limits, each divided by 1000000, in brackets.
        radioString += "(" + Radio.getDescriptor().getFreqLow()/1000000 + "-" + Radio.getDescriptor().getFreqHigh()/1000000 + ")";
        strv = new SettingsTreeView(settings_tree, radioString);

        strv.addTreeItem(new TreeItem<>(rb.getString("key.access_settings")), () -> {
            savePrevContent();

            center_panel.setContent(plAccessSettings.getView());
            plAccessSettings.getController().setConfiguration(storage);
        });

        strv.addTreeItem(new TreeItem<>(rb.getString("key.connections_settings")), () -> {
            savePrevContent();

            center_panel.setContent(plRoIPSettings.getView());
            plRoIPSettings.getController().setConfiguration(storage);
        });

        strv.addTreeItem(new TreeItem<>(rb.getString("key.digradio_settings")), () -> {
            savePrevContent();

            center_panel.setContent(plDigitalSettings.getView());
            plDigitalSettings.getController().setConfiguration(storage);
        });

        chans_items = new TreeItem<>(rb.getString("key.channels_list"));
        chans_items.setExpanded(true);
        strv.addTreeItem(chans_items, () -> {
            savePrevContent();

            center_panel.setContent(plChannelsTable.getView());
            plChannelsTable.getController().setConfiguration(storage);
        });

        TreeItem<String> diag_items = new TreeItem<>(rb.getString("key.diagnostics"));
        diag_items.setExpanded(false);
        // Only the P23 and P45 descriptors register the diagnostics item, both with the same
        // callback.
        if(Radio.getDescriptor() instanceof DR25P23RadioDescriptor) {
            strv.addTreeItem(diag_items, () -> {
                savePrevContent();
                center_panel.setContent(plDiagSettings.getView());
                plDiagSettings.getController().setConfiguration(storage);
            });
        } else if(Radio.getDescriptor() instanceof DR25P45RadioDescriptor) {
            strv.addTreeItem(diag_items, () -> {
                savePrevContent();
                center_panel.setContent(plDiagSettings.getView());
                plDiagSettings.getController().setConfiguration(storage);
            });
        }

        // The WDT entry is added under diag_items in every case.
        strv.addTreeSubItem(diag_items, new TreeItem<>(rb.getString("key.diagnostics_wdt")), () -> {
            savePrevContent();

            center_panel.setContent(plDMRWdtSettings.getView());
            plDMRWdtSettings.getController().setConfiguration(storage);
        });

        // Shows the radio info pane for selections that have no callback of their own.
        strv.setDefaultListener(() -> {
            savePrevContent();

            center_panel.setContent(plRadioInfo.getView());
            plRadioInfo.getController().setConfiguration(storage);
        });
    }

    @Override
    public void setConfiguration(DocumentsStorage storage)
    {
        // Stored before the null check, so a null storage clears the binding and later callbacks
        // pass null to the panes.
        this.storage = storage;

        if(null == storage) return;

        // rebuild the channel sub-items from the new storage
        chans_items.getChildren().clear();
        Set<Document> ch_sections = storage.getDocuments("chan_setts");
        for (Document s : ch_sections) addChannel(s);

        // Only loaded panes are refreshed here; the others get the storage from their item
        // callback when first shown.
        if (plChannelsTable.isLoaded()) plChannelsTable.getController().setConfiguration(storage);
        if (plRoIPSettings.isLoaded())  plRoIPSettings.getController().setConfiguration(storage);

        if (plDigitalSettings.isLoaded()) plDigitalSettings.getController().setConfiguration(storage);

        if (plAccessSettings.isLoaded()) plAccessSettings.getController().setConfiguration(storage);

        if(plRadioInfo.isLoaded()) {
            plRadioInfo.getController().setConfiguration(storage);
            // Radio info becomes the starting view after a new configuration.
            center_panel.setContent(plRadioInfo.getView());
        }

        if(plDMRWdtSettings.isLoaded()) {
            plDMRWdtSettings.getController().setConfiguration(storage);
        }

        // Selects the tree's root entry.
        settings_tree.getSelectionModel().select(strv);
    }

    @Override
    public MainMenuHandler getPrefsMainMenuHandler() {
        return new DR25PrefsMenuHandler(rb);
    }

    @Override
    public void setMenuBar(MenuBar bar)
    {
        // Adds the firmware update item only to the first menu whose text equals the
        // "key.menu_actions" label; if there is no such menu, nothing is added.
        List<Menu> menus = bar.getMenus();
        String     txt   = rb.getString("key.menu_actions");
        for(Menu m: menus) {
            if(txt.contentEquals(m.getText())) {
                m.getItems().add(new SeparatorMenuItem());
                MenuItem mi = new MenuItem(rb.getString("key.fw_update_title"));
                // A new handler is built on each click.
                mi.setOnAction(e -> new DR25ActionFwUpdateMenuHandler(rb).handle(e, m_stage));
                m.getItems().add(mi);
                return;
            }
        }
    }

    @Override
    public void setStage(Stage stage) {
        m_stage = stage;
    }
}
