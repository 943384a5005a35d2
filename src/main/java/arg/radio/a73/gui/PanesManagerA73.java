/*
 * Drives the settings tree and the central editing area of the configuration window for one radio
 * family. Selecting a tree item first saves or clears the editor pane that was showing, then puts
 * its own pane into the scroll pane and hands it the shared document storage. The constructor
 * prepares one pane loader per editor, and load builds the fixed headings and their context menus.
 * setConfiguration needs load to have run first; it fills the tree with one child per channel,
 * receive list, zone, roam list, scan list and encryption bank. Context menus remove, copy and
 * paste documents in the storage and then rebuild the tree or rename one item. Editor controllers
 * report changes through update, which moves the work to the JavaFX thread, where doUpdate renames
 * items and refreshes shared lists.
 */
package arg.radio.a73.gui;

import arg.DRConfigPaneLoader;
import arg.radio.a73.gui.mainmenu.A73ActionRestoreRadioMenuHandler;
import arg.radio.a73.gui.mainmenu.A73ActionWriteKeysMenuHandler;
import arg.radio.a73.gui.mainmenu.A73PrefsMenuHandler;

import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.configurations.documents.AdditionalEncryptionKey;
import gen.configurations.documents.Channel;
import gen.configurations.documents.EncryptionKey;
import gen.configurations.documents.Roamlist;
import gen.configurations.documents.RxList;
import gen.configurations.documents.Scanlist;
import gen.configurations.documents.Zone;
import gen.gui.PaneLoader;
import gen.gui.PanesManager;
import gen.gui.mainmenu.MainMenuHandler;
import gen.gui.maintree.SettingsTreeView;
import gen.gui.maintree.TreeItemWithContextMenu;
import gen.gui.maintree.TreeSubItemWithContextMenu;
import gen.gui.messagebox.MessageBox;
import gen.gui.utils.RadioGUIUtils;
import gen.radio.HelpDisplay;
import gen.radio.Radio;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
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

public class PanesManagerA73 implements PanesManager {
    /**
     * The window handed to the menu handlers when an item is clicked; it stays null until setStage
     * is called.
     */
    private Stage m_stage = null;

    private final ExecutorService update_service = Executors.newFixedThreadPool(1);

    /**
     * A blank pane shown when a heading without an editor of its own is selected (receive lists,
     * zones); its controller type is Object and it is never given a configuration.
     */
    private final PaneLoader<Object> plEmpty;
    private final PaneLoader<RadioInfoController> plRadioInfo;
    private final PaneLoader<MainSettingsController> plMainSettings;
    private final PaneLoader<ButtonsPaneController> plButtons;
    private final PaneLoader<DigitalSettingsPaneController> plDigitalSettings;
    private final PaneLoader<AudioSettingsPaneController> plAudioSettings;
    private final PaneLoader<ZoneEditorPaneController> plZoneEditor;
    private final PaneLoader<RoamingSettingsController> plRoamingSettings;
    private final PaneLoader<RoamlistEditorPaneController> plRoamlistEditor;
    /**
     * Unlike the other editor loaders, this one is built without this manager, so observing its
     * controller is done by hand here: attached when a channel is selected or pasted, and detached
     * in savePrevContent.
     */
    private final PaneLoader<ChannelSettingsPaneController> plChannelSettings;
    private final PaneLoader<RxListEditorPaneController> plRxListEditor;
    private final PaneLoader<ChannelsTablePaneController> plChannelsTable;
    private final PaneLoader<ContactsListPaneController> plContactsList;
    private final PaneLoader<ScanSettingsController> plScanSettings;
    private final PaneLoader<EncKeysAdditionalListPaneController> plAdditionalEncKeys;
    private final PaneLoader<ScanlistEditorPaneController> plScanlistEditor;
    private final PaneLoader<EncKeysListPaneController> plEncryptionSettings;

    private final ResourceBundle rb;
    /**
     * The single content area; whichever pane it holds decides what savePrevContent must save or
     * clear.
     */
    private final ScrollPane center_panel;
    private final TreeView<String> settings_tree;

    /**
     * The tree wrapper, created in load; every method that adds items goes through it, so load
     * must run before setConfiguration or any add method.
     */
    private SettingsTreeView strv = null;
    /**
     * Group headings created in load. setConfiguration clears their children and refills them, and
     * each child carries the id of its document so updateName can find it.
     */
    private TreeItemWithContextMenu encryption = null;
    private TreeItemWithContextMenu rx_list = null;
    private TreeItemWithContextMenu zones = null;
    private TreeItemWithContextMenu roaming = null;
    private TreeItemWithContextMenu scanning = null;
    private TreeItemWithContextMenu chans_item = null;
    /**
     * Each holds the document picked by Copy for one kind of list. It is a reference to the stored
     * document itself, so edits made to that document before Paste are carried over. It is not
     * cleared when the tree is rebuilt.
     */
    private Document chann_copy = null;
    private Document rxlist_copy = null;
    private Document zone_copy = null;
    private Document roamlist_copy = null;
    private Document scanlist_copy = null;
    /**
     * The current configuration. Every menu action and every remove, copy or paste handler checks
     * it for null and does nothing until a configuration is set.
     */
    private DocumentsStorage storage = null;
    /**
     * The id of the channel last opened in the channel settings pane; doUpdate uses it to rename
     * that channel's tree item. It is -1 until a channel is opened.
     */
    private int current_id = -1;
    /**
     * The radio name with its band suffix removed; it heads the tree and chooses the buttons
     * layout.
     */
    private final String m_model;

    /**
     * Renames the first child whose tree id equals id and leaves the list unchanged when nothing
     * matches. For example, id 5 with the name "Base" makes the child with id 5 show "Base".
     */
    private void updateName(final ObservableList<TreeItem<String>> items, int id, String name) {
        for (TreeItem<String> item : items) {
            // Every child of the given heading must be a TreeSubItemWithContextMenu, otherwise
            // this cast throws.
            TreeSubItemWithContextMenu cti = (TreeSubItemWithContextMenu) item;
            if (cti.getId() == id) {
                cti.setValue(name);
                break;
            }
        }
    }

    /**
     * Pulls the edited channel out of the settings pane, renames its tree item to match, and
     * writes it to storage. Nothing is saved when no configuration is loaded or when the
     * controller returns no section.
     */
    private void saveSettingsFromChannelPane() {
        if (null == this.storage) {
            return;
        }
        Document section = plChannelSettings.getController().updateChannelConfigurationSection();
        if (null == section) {
            return;
        }
        try {
            // An unparsable chan_id is logged and only the rename is skipped; the section is still
            // saved below.
            int id = Integer.parseInt(section.getValue("chan_id"));
            updateName(chans_item.getChildren(), id, section.getValue("chan_name"));
        } catch (NumberFormatException ex) {
            PRINT.LN(ex.getMessage());
        }
        storage.saveDocument(section);
    }

    /**
     * Called by every select handler before the new pane is shown, so leaving an editor commits or
     * clears it. The current content is compared by identity with each loader's view, and only the
     * channel settings pane and the roam list editor need work here; other panes are left as they
     * are.
     */
    private void savePrevContent() {
        Node prev = center_panel.getContent();
        // Nothing has been shown yet, so there is nothing to save.
        if (prev == null) {
            return;
        }

        if (prev == plChannelSettings.getView()) {
            // The observer is removed before saving, so any notification the controller raises
            // while its section is built is not delivered to this manager. The pane is emptied
            // afterwards so it no longer holds the document once hidden.
            plChannelSettings.getController().deleteObserver(this);
            saveSettingsFromChannelPane();
            plChannelSettings.getController().setChannelSettings(null);
        }

        if (prev == plRoamlistEditor.getView()) {
            // A null configuration and id -1 detach the roam list editor from the storage when
            // another pane replaces it.
            plRoamlistEditor.getController().setConfiguration(null, -1);
        }
    }

    /**
     * Adds one channel as a child of the channels heading. The item gets a context menu (remove,
     * copy, paste) and a select handler that opens the channel settings pane. The menu lambdas
     * capture only the id and look the document up again in the storage field when clicked, so
     * they act on whatever configuration is current at that moment.
     */
    private void addChannel(final Document sec) {
        final String id_string = sec.getValue("chan_id");
        // Documents without a chan_id are logged and left out of the tree.
        if (id_string == null) {
            PRINT.LN("Unknown channel ID " + sec.toString());
            return;
        }

        // Channels whose mode value is 2 get no tree item. A missing mode counts as 0, so such a
        // channel is still shown.
        if (sec.getValueInt("mode", 0) == 2) {
            return;
        }

        // From here on the tree id is the parsed number; lookups in the menus compare the stored
        // chan_id text with Integer.toString of it, so id 7 matches the text "7".
        final int id = Integer.parseInt(sec.getValue("chan_id"));
        final String name = sec.getValue("chan_name");

        TreeItemWithContextMenu.MenuDescriptor[] d = {
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.remove_channel"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            final String id_str_remove = Integer.toString(id);
                            Set<Document> ch_sections = storage.getDocuments("chan_setts");
                            for (Document s : ch_sections) {
                                String id_str = s.getValue("chan_id");
                                if (null == id_str) {
                                    continue;
                                }
                                // The settings pane is emptied before any removal, so it does not
                                // keep a channel that is about to leave the storage.
                                plChannelSettings.getController().setChannelSettings(null);
                                if (id_str.equals(id_str_remove)) {
                                    // The first match is removed and the handler returns, so at
                                    // most one document goes. The whole tree is then rebuilt from
                                    // storage.
                                    storage.removeDocument(s);
                                    setConfiguration(storage);
                                    return;
                                }
                            }
                        }),
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.copy_channel"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            final String id_str_remove = Integer.toString(id);
                            Set<Document> ch_sections = storage.getDocuments("chan_setts");
                            for (Document s : ch_sections) {
                                String id_str = s.getValue("chan_id");
                                if (null == id_str || !id_str.equals(id_str_remove)) {
                                    continue;
                                }
                                // Only the reference is kept here; nothing is written until Paste.
                                PanesManagerA73.this.chann_copy = s;
                                return;
                            }
                        }),
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.paste_channel"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            // Paste does nothing until a channel has been copied.
                            if (null == PanesManagerA73.this.chann_copy) {
                                return;
                            }

                            final String id_str_remove = Integer.toString(id);
                            Set<Document> ch_sections = storage.getDocuments("chan_setts");
                            for (Document s : ch_sections) {
                                String id_str = s.getValue("chan_id");
                                if (null == id_str || !id_str.equals(id_str_remove)) {
                                    continue;
                                }
                                // The controller is detached while its content is swapped, so any
                                // notification it raises in between is not delivered here. It is
                                // attached again at the end.
                                plChannelSettings.getController().deleteObserver(PanesManagerA73.this);
                                final String old_id = s.getValue("chan_id");
                                // Copies every value from the source and then restores the
                                // target's own chan_id, so the target keeps its id. For example,
                                // pasting channel 3 onto channel 8 leaves chan_id "8" with channel
                                // 3's name and settings.
                                s.copy(PanesManagerA73.this.chann_copy);
                                s.setValue("chan_id", old_id);
                                plChannelSettings.getController().setChannelSettings(s);
                                // The tree item is renamed from the pasted name, found by the id
                                // this item was built with.
                                updateName(chans_item.getChildren(), id, s.getValue("chan_name"));
                                plChannelSettings.getController().addObserver(PanesManagerA73.this);
                                return;
                            }
                        })
        };
        // The tree item carries the channel id that updateName later matches.
        TreeItemWithContextMenu chan_item = new TreeSubItemWithContextMenu(name, d, id);
        // Selecting the channel first saves or clears the previous pane, then records current_id,
        // and attaches this manager to the controller only after the pane holds the new channel.
        strv.addTreeSubItem(chans_item, chan_item, () -> {
            savePrevContent();
            ChannelSettingsPaneController c = plChannelSettings.getController();
            c.setChannelSettings(sec);
            current_id = id;
            center_panel.setContent(plChannelSettings.getView());
            center_panel.layout();
            c.addObserver(PanesManagerA73.this);
        });
    }

    /**
     * Follows the same pattern as addChannel for receive lists, keyed by list_id. Here the editor
     * pane receives the storage and the id instead of a document, and reads the list from storage
     * itself.
     */
    private void addRxList(final RxList sec) {
        final int id = Integer.parseInt(sec.getValue("list_id"));
        final String name = sec.getValue("list_name");

        TreeItemWithContextMenu.MenuDescriptor[] d = {
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.remove_channel"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            final String id_str_remove = Integer.toString(id);
                            // Receive list documents are stored under "rx_list" and matched by the
                            // text of their list_id.
                            Set<Document> ch_sections = storage.getDocuments("rx_list");
                            for (Document s : ch_sections) {
                                String id_str = s.getValue("list_id");
                                if (null == id_str || !id_str.equals(id_str_remove)) {
                                    continue;
                                }
                                storage.removeDocument(s);
                                // Rebuilding through setConfiguration also refreshes the shared
                                // receive list choices.
                                setConfiguration(storage);
                                return;
                            }
                        }),
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.copy_channel"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            final String id_str_copy = Integer.toString(id);
                            Set<Document> rxlist_sections = storage.getDocuments("rx_list");
                            for (Document s : rxlist_sections) {
                                String id_str = s.getValue("list_id");
                                if (null == id_str || !id_str.equals(id_str_copy)) {
                                    continue;
                                }
                                PanesManagerA73.this.rxlist_copy = s;
                                return;
                            }
                        }),
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.paste_channel"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            if (null == PanesManagerA73.this.rxlist_copy) {
                                return;
                            }

                            RxListEditorPaneController ctrlr = plRxListEditor.getController();

                            final String id_str_paste = Integer.toString(id);
                            Set<Document> rxlist_sections = storage.getDocuments("rx_list");
                            for (Document s : rxlist_sections) {
                                String id_str = s.getValue("list_id");
                                if (null == id_str || !id_str.equals(id_str_paste)) {
                                    continue;
                                }
                                // The editor is detached while the pasted values are loaded and
                                // attached again before returning.
                                ctrlr.deleteObserver(PanesManagerA73.this);
                                final String old_id = s.getValue("list_id");
                                s.copy(PanesManagerA73.this.rxlist_copy);
                                s.setValue("list_id", old_id);
                                // The editor is reloaded from storage by id, and the tree name
                                // comes from what the editor then reports. The shared receive list
                                // choices are refreshed after the rename.
                                plRxListEditor.getController().setConfiguration(storage, id);
                                updateName(rx_list.getChildren(), ctrlr.getListID(), ctrlr.getListName());
                                RadioGUIUtils.updateRxLists(storage);
                                ctrlr.addObserver(PanesManagerA73.this);
                                return;
                            }
                        })
        };
        TreeItemWithContextMenu rx_list_item = new TreeSubItemWithContextMenu(name, d, id);
        // Selecting a list shows the editor first and then gives it the configuration and id.
        strv.addTreeSubItem(rx_list, rx_list_item, () -> {
            savePrevContent();
            center_panel.setContent(plRxListEditor.getView());
            plRxListEditor.getController().setConfiguration(storage, id);
        });
    }

    /**
     * Adds one zone under the zones heading, keyed by zone_id, with the same remove, copy and
     * paste menu as the other lists.
     */
    private void addZone(DocumentsStorage c, final Zone sec) {
        final int id = Integer.parseInt(sec.getValue("zone_id"));
        final String name = sec.getValue("zone_name");

        // checkConsistency runs against the given storage each time the tree is filled, before the
        // item is built.
        sec.checkConsistency(c);

        TreeItemWithContextMenu.MenuDescriptor[] d = {
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.remove_channel"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            final String id_str_remove = Integer.toString(id);
                            Set<Document> zone_sections = storage.getDocuments("radio_zone");
                            for (Document s : zone_sections) {
                                String id_str = s.getValue("zone_id");
                                if (null == id_str || !id_str.equals(id_str_remove)) {
                                    continue;
                                }
                                storage.removeDocument(s);
                                setConfiguration(storage);
                                return;
                            }
                        }),
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.copy_channel"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            final String id_str_copy = Integer.toString(id);
                            Set<Document> zones_sections = storage.getDocuments("radio_zone");
                            for (Document s : zones_sections) {
                                String id_str = s.getValue("zone_id");
                                if (null == id_str || !id_str.equals(id_str_copy)) {
                                    continue;
                                }
                                PanesManagerA73.this.zone_copy = s;
                                return;
                            }
                        }),
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.paste_channel"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            if (null == PanesManagerA73.this.zone_copy) {
                                return;
                            }

                            ZoneEditorPaneController ctrlr = plZoneEditor.getController();

                            final String id_str_paste = Integer.toString(id);
                            Set<Document> zones_sections = storage.getDocuments("radio_zone");
                            for (Document s : zones_sections) {
                                String id_str = s.getValue("zone_id");
                                if (null == id_str || !id_str.equals(id_str_paste)) {
                                    continue;
                                }
                                ctrlr.deleteObserver(PanesManagerA73.this);
                                final String old_id = s.getValue("zone_id");
                                s.copy(PanesManagerA73.this.zone_copy);
                                s.setValue("zone_id", old_id);
                                plZoneEditor.getController().setConfiguration(storage, id);
                                // Zones have no shared choice list, so a paste only updates the
                                // tree name.
                                updateName(zones.getChildren(), ctrlr.getZoneID(), ctrlr.getZoneName());
                                ctrlr.addObserver(PanesManagerA73.this);
                                return;
                            }
                        })
        };

        TreeSubItemWithContextMenu zone_item = new TreeSubItemWithContextMenu(name, d, id);

        strv.addTreeSubItem(zones, zone_item, () -> {
            savePrevContent();
            center_panel.setContent(plZoneEditor.getView());
            plZoneEditor.getController().setConfiguration(storage, id);
        });
    }

    /**
     * Handles roam lists the same way addZone handles zones, keyed by roamlist_id. After a paste
     * the shared roam list choices are refreshed as well.
     */
    private void addRoamlist(final DocumentsStorage c, final Roamlist sec) {
        final int id = Integer.parseInt(sec.getValue("roamlist_id"));
        final String name = sec.getValue("roamlist_name");

        // As for zones, consistency is checked against the given storage on every rebuild.
        sec.checkConsistency(c);

        TreeItemWithContextMenu.MenuDescriptor[] d = {
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.remove_channel"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            final String id_str_remove = Integer.toString(id);
                            Set<Document> roamlist_sections = storage.getDocuments("roamlist");
                            for (Document s : roamlist_sections) {
                                String id_str = s.getValue("roamlist_id");
                                if (null == id_str || !id_str.equals(id_str_remove)) {
                                    continue;
                                }
                                storage.removeDocument(s);
                                setConfiguration(storage);
                                return;
                            }
                        }),
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.copy_channel"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            final String id_str_copy = Integer.toString(id);
                            Set<Document> roamlist_sections = storage.getDocuments("roamlist");
                            for (Document s : roamlist_sections) {
                                String id_str = s.getValue("roamlist_id");
                                if (null == id_str || !id_str.equals(id_str_copy)) {
                                    continue;
                                }
                                PanesManagerA73.this.roamlist_copy = s;
                                return;
                            }
                        }),
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.paste_channel"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            if (null == PanesManagerA73.this.roamlist_copy) {
                                return;
                            }

                            RoamlistEditorPaneController ctrlr = plRoamlistEditor.getController();

                            final String id_str_paste = Integer.toString(id);
                            Set<Document> roamlist_sections = storage.getDocuments("roamlist");
                            for (Document s : roamlist_sections) {
                                String id_str = s.getValue("roamlist_id");
                                if (null == id_str || !id_str.equals(id_str_paste)) {
                                    continue;
                                }
                                ctrlr.deleteObserver(PanesManagerA73.this);
                                final String old_id = s.getValue("roamlist_id");
                                s.copy(PanesManagerA73.this.roamlist_copy);
                                s.setValue("roamlist_id", old_id);
                                // The editor is reloaded by id before its reported id and name are
                                // used for the rename.
                                ctrlr.setConfiguration(storage, id);
                                updateName(roaming.getChildren(), ctrlr.getListID(), ctrlr.getListName());
                                RadioGUIUtils.updateRoamLists(storage);
                                ctrlr.addObserver(PanesManagerA73.this);
                                return;
                            }
                        })
        };

        TreeSubItemWithContextMenu roamlist_item = new TreeSubItemWithContextMenu(name, d, id);

        strv.addTreeSubItem(roaming, roamlist_item, () -> {
            savePrevContent();
            center_panel.setContent(plRoamlistEditor.getView());
            plRoamlistEditor.getController().setConfiguration(storage, id);
        });
    }

    /**
     * Handles scan lists the same way addZone handles zones, keyed by scanlist_id. After a paste
     * the shared scan list choices are refreshed as well.
     */
    private void addScanlist(DocumentsStorage c, Scanlist sec) {
        final int id = Integer.parseInt(sec.getValue("scanlist_id"));
        final String name = sec.getValue("scanlist_name");

        // As for zones and roam lists, consistency is checked on every rebuild.
        sec.checkConsistency(c);

        TreeItemWithContextMenu.MenuDescriptor[] d = {
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.remove_channel"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            final String id_str_remove = Integer.toString(id);
                            Set<Document> scanlist_sections = storage.getDocuments("scanlist");
                            for (Document s : scanlist_sections) {
                                String id_str = s.getValue("scanlist_id");
                                if (null == id_str || !id_str.equals(id_str_remove)) {
                                    continue;
                                }
                                storage.removeDocument(s);
                                setConfiguration(storage);
                                return;
                            }
                        }),
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.copy_channel"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            final String id_str_copy = Integer.toString(id);
                            Set<Document> scanlist_sections = storage.getDocuments("scanlist");
                            for (Document s : scanlist_sections) {
                                String id_str = s.getValue("scanlist_id");
                                if (null == id_str || !id_str.equals(id_str_copy)) {
                                    continue;
                                }
                                PanesManagerA73.this.scanlist_copy = s;
                                return;
                            }
                        }),
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.paste_channel"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            if (null == PanesManagerA73.this.scanlist_copy) {
                                return;
                            }

                            ScanlistEditorPaneController ctrlr = plScanlistEditor.getController();

                            final String id_str_paste = Integer.toString(id);
                            Set<Document> scanlist_sections = storage.getDocuments("scanlist");
                            for (Document s : scanlist_sections) {
                                String id_str = s.getValue("scanlist_id");
                                if (null == id_str || !id_str.equals(id_str_paste)) {
                                    continue;
                                }
                                ctrlr.deleteObserver(PanesManagerA73.this);
                                final String old_id = s.getValue("scanlist_id");
                                s.copy(PanesManagerA73.this.scanlist_copy);
                                s.setValue("scanlist_id", old_id);
                                // The editor is reloaded before its id and name are read, so the
                                // rename uses the pasted name.
                                ctrlr.setConfiguration(storage, id);
                                updateName(scanning.getChildren(), ctrlr.getListID(), ctrlr.getListName());
                                RadioGUIUtils.updateScanLists(storage);
                                ctrlr.addObserver(PanesManagerA73.this);
                                return;
                            }
                        })
        };

        TreeSubItemWithContextMenu scanlist_item = new TreeSubItemWithContextMenu(name, d, id);

        strv.addTreeSubItem(scanning, scanlist_item, () -> {
            savePrevContent();
            center_panel.setContent(plScanlistEditor.getView());
            plScanlistEditor.getController().setConfiguration(storage, id);
        });
    }

    /**
     * Only records the UI parts and creates the pane loaders; the tree itself is built later in
     * load.
     */
    public PanesManagerA73(TreeView<String> settings_tree, ScrollPane center_panel, ResourceBundle rb) {
        this.rb = rb;
        this.center_panel = center_panel;
        this.settings_tree = settings_tree;

        // Strips the band suffix so both bands share one set of layouts; for example "A703.UHF"
        // becomes "A703".
        m_model = Radio.getDescriptor().getName()
                .replace(".UHF", "")
                .replace(".VHF", "");

        plRadioInfo = new DRConfigPaneLoader<>("/dr_config/fxml/a73/RadioInfo.fxml", rb, this);
        plMainSettings = new DRConfigPaneLoader<>("/dr_config/fxml/a73/MainSettingsPane.fxml", rb, this);
        plZoneEditor = new DRConfigPaneLoader<>("/dr_config/fxml/a73/ZoneEditorPane.fxml", rb, this);
        plRoamingSettings = new DRConfigPaneLoader<>("/dr_config/fxml/a73/RoamingSettingsPane.fxml", rb, this);
        plRoamlistEditor = new DRConfigPaneLoader<>("/dr_config/fxml/a73/RoamlistEditorPane.fxml", rb, this);
        plChannelSettings = new DRConfigPaneLoader<>("/dr_config/fxml/a73/ChannelSettingsPane.fxml", rb);
        plRxListEditor = new DRConfigPaneLoader<>("/dr_config/fxml/a73/RxListEditorPane.fxml", rb, this);
        plChannelsTable = new DRConfigPaneLoader<>("/dr_config/fxml/a73/ChannelsTablePane.fxml", rb, this);
        plContactsList = new DRConfigPaneLoader<>("/dr_config/fxml/a73/ContactListPane.fxml", rb, this);

        // Only the A703 model gets its own buttons layout; every other model uses the common one.
        if ("A703".contentEquals(m_model)) {
            plButtons = new DRConfigPaneLoader<>("/dr_config/fxml/a703/ButtonsPane.fxml", rb, this);
        } else {
            plButtons = new DRConfigPaneLoader<>("/dr_config/fxml/a73/ButtonsPane.fxml", rb, this);
        }

        plDigitalSettings = new DRConfigPaneLoader<>("/dr_config/fxml/a73/DigitalSettingsPane.fxml", rb, this);
        plAudioSettings = new DRConfigPaneLoader<>("/dr_config/fxml/a73/AudioSettingsPane.fxml", rb, this);
        plScanSettings = new DRConfigPaneLoader<>("/dr_config/fxml/a73/ScanSettingsPane.fxml", rb, this);
        plScanlistEditor = new DRConfigPaneLoader<>("/dr_config/fxml/a73/ScanlistEditorPane.fxml", rb, this);
        plEncryptionSettings = new DRConfigPaneLoader<>("/dr_config/fxml/a73/EncKeysListPane.fxml", rb, this);
        plAdditionalEncKeys = new DRConfigPaneLoader<>("/dr_config/fxml/a73/EncKeysAdditionalListPane.fxml", rb, this);
        plEmpty = new PaneLoader<>("/cps/fxml/EmptyPane.fxml", rb);
    }

    /**
     * Rebuilds the encryption heading's children from the banks already in use. The loop starts at
     * 1, so bank 0 never gets an item. Each label is one higher than the bank index while the tree
     * id stays the index, so bank index 1 is shown as "... 2".
     */
    private void updateEncryptionBanks(DocumentsStorage c) {
        // The returned flags are indexed by bank number and must cover indexes up to MAX_NOF_BANKS
        // - 1.
        boolean[] banks = AdditionalEncryptionKey.getAlreadyUsedBanks(c);
        // The children are cleared first, so repeated calls never duplicate items.
        encryption.getChildren().clear();
        for (int b = 1; b < AdditionalEncryptionKey.MAX_NOF_BANKS; b++) {
            if (!banks[b]) {
                continue;
            }
            // An effectively final copy of the loop index for the lambdas below.
            final int finalB = b;
            TreeItemWithContextMenu.MenuDescriptor[] del = {
                    new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.del_encryption_bank"),
                            () -> {
                                if (null == storage) {
                                    return;
                                }
                                // After a bank is deleted the list is rebuilt from storage, which
                                // removes this very item.
                                AdditionalEncryptionKey.deleteBank(storage, finalB);
                                updateEncryptionBanks(storage);
                            })
            };

            TreeSubItemWithContextMenu bank_item = new TreeSubItemWithContextMenu(
                    rb.getString("key.encryption_bank") + " " + (b + 1),
                    del, b
            );

            // Selecting a bank opens the additional keys pane for that bank index.
            strv.addTreeSubItem(encryption, bank_item, () -> {
                savePrevContent();
                center_panel.setContent(plAdditionalEncKeys.getView());
                plAdditionalEncKeys.getController().setConfiguration(storage, finalB);
            });
        }
    }

    /**
     * Builds the fixed part of the tree once, before any configuration is set. Every handler reads
     * the storage field when clicked, so it works on whatever setConfiguration stored last.
     */
    @Override
    public void load() {
        HelpDisplay.addHelp(settings_tree, "empty_help");
        // The tree root label is the model followed by the low and high frequency limits, each
        // divided by 1000000, in parentheses.
        String radioString = m_model + "(" + Radio.getDescriptor().getFreqLow() / 1000000 + "-" + Radio.getDescriptor().getFreqHigh() / 1000000 + ")";
        strv = new SettingsTreeView(settings_tree, radioString);

        // Each simple settings item works in the same order: save the previous pane, show the new
        // view, then hand it the storage.
        strv.addTreeItem(new TreeItem<>(rb.getString("key.main_settings")), () -> {
            savePrevContent();
            center_panel.setContent(plMainSettings.getView());
            plMainSettings.getController().setConfiguration(storage);
        });

        strv.addTreeItem(new TreeItem<>(rb.getString("key.audio_settings")), () -> {
            savePrevContent();
            center_panel.setContent(plAudioSettings.getView());
            plAudioSettings.getController().setConfiguration(storage);
        });

        strv.addTreeItem(new TreeItem<>(rb.getString("key.buttons_settings")), () -> {
            savePrevContent();
            center_panel.setContent(plButtons.getView());
            plButtons.getController().setConfiguration(storage);
        });

        strv.addTreeItem(new TreeItem<>(rb.getString("key.digital_settings")), () -> {
            savePrevContent();
            center_panel.setContent(plDigitalSettings.getView());
            plDigitalSettings.getController().setConfiguration(storage);
        });

        // The encryption heading's menu can add a bank or regenerate every key value.
        TreeItemWithContextMenu.MenuDescriptor[] enc = {
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.add_encryption_bank"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            // A result above 0 means a bank was added, and only then is the bank
                            // list rebuilt.
                            int newBank = AdditionalEncryptionKey.addBank(storage);
                            if (newBank > 0) {
                                updateEncryptionBanks(storage);
                            }
                        }),
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.regenerate_encryption_keys"),
                        () -> {
                            if (null == storage) {
                                return;
                            }

                            // Asks for confirmation; the keys are replaced only on a YES answer.
                            int res = MessageBox.show(
                                    null,
                                    rb.getString("key.regenerate_encryption_keys_confirmation"),
                                    rb.getString("key.regenerate_keys"),
                                    MessageBox.ICON_WARNING | MessageBox.YES | MessageBox.NO);

                            if (res == MessageBox.YES) {
                                // Each key value is replaced by random hex text of the same
                                // length, so a 32-character value gets 32 new characters. Both the
                                // main keys and the additional keys are replaced.
                                Set<Document> keys = storage.getDocuments("enc_key");
                                for (Document sec : keys) {
                                    String v = sec.getValue("key_v");
                                    sec.setValue("key_v", EncryptionKey.getRandomHexString(v.length()));
                                }
                                keys = storage.getDocuments("additional_enc_key");
                                for (Document sec : keys) {
                                    String v = sec.getValue("key_v");
                                    sec.setValue("key_v", AdditionalEncryptionKey.getRandomHexString(v.length()));
                                }
                            }
                            // The encryption pane and the bank list are refreshed whatever the
                            // answer was.
                            plEncryptionSettings.getController().setConfiguration(storage);
                            updateEncryptionBanks(storage);
                        })
        };

        // The heading is stored in a field, so updateEncryptionBanks and setConfiguration can
        // refill its children.
        encryption = new TreeItemWithContextMenu(rb.getString("key.encryption_settings"), enc);
        strv.addTreeItem(encryption, () -> {
            savePrevContent();
            center_panel.setContent(plEncryptionSettings.getView());
            plEncryptionSettings.getController().setConfiguration(storage);
        });

        strv.addTreeItem(new TreeItem<>(rb.getString("key.contact_list")), () -> {
            savePrevContent();
            center_panel.setContent(plContactsList.getView());
            plContactsList.getController().setConfiguration(storage);
        });

        TreeItemWithContextMenu.MenuDescriptor[] rx_list_menu = {
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.add_list"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            // A null section means no new list was made, and then nothing changes.
                            Document sec = RxList.newConfigurationSection(storage);
                            if (null != sec) {
                                storage.saveDocument(sec);
                                setConfiguration(storage);
                            }
                        })
        };

        rx_list = new TreeItemWithContextMenu(rb.getString("key.rx_list"), rx_list_menu);
        // The receive lists heading has no editor of its own and shows the empty pane.
        strv.addTreeItem(rx_list, () -> {
            savePrevContent();
            center_panel.setContent(plEmpty.getView());
        });

        TreeItemWithContextMenu.MenuDescriptor[] zones_menu = {
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.add_zone"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            Document sec = Zone.newConfigurationSection(storage);
                            if (null == sec) {
                                return;
                            }

                            // The new zone is saved first. Then every zone is removed and saved
                            // back in ascending zone_id from 0 to MAX_NOF_ZONES - 1, so ids 2, 0,
                            // 1 are saved back as 0, 1, 2. Only ids in that range are saved back,
                            // and for each id the inner loop stops at the first document found.
                            storage.saveDocument(sec);
                            // Inside this handler the local set hides the zones tree field.
                            Set<Document> zones = storage.getDocuments("radio_zone");
                            for (Document z : zones) {
                                storage.removeDocument(z);
                            }
                            for (int i = 0; i < Zone.MAX_NOF_ZONES; i++) {
                                final String id_str = Integer.toString(i);
                                for (Document z : zones) {
                                    final String zid_str = z.getValue("zone_id");
                                    if (null != zid_str) {
                                        if (zid_str.equals(id_str)) {
                                            storage.saveDocument(z);
                                            break;
                                        }
                                    }
                                }
                            }

                            // Rebuilding the tree shows the new zone in its place.
                            setConfiguration(storage);
                        })
        };

        zones = new TreeItemWithContextMenu(rb.getString("key.zones"), zones_menu);
        strv.addTreeItem(zones, () -> {
            savePrevContent();
            center_panel.setContent(plEmpty.getView());
        });

        TreeItemWithContextMenu.MenuDescriptor[] roaming_menu = {
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.add_roamlist"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            // A null section means no roam list was made, and nothing changes.
                            Document sec = Roamlist.newConfigurationSection(storage);
                            if (null == sec) {
                                return;
                            }

                            // The same re-saving in ascending roamlist_id order as for zones,
                            // bounded by MAX_NOF_ROAMLISTS.
                            storage.saveDocument(sec);
                            Set<Document> lists = storage.getDocuments("roamlist");
                            for (Document l : lists) {
                                storage.removeDocument(l);
                            }
                            for (int i = 0; i < Roamlist.MAX_NOF_ROAMLISTS; i++) {
                                final String id_str = Integer.toString(i);
                                for (Document l : lists) {
                                    final String lid_str = l.getValue("roamlist_id");
                                    if (null != lid_str) {
                                        if (lid_str.equals(id_str)) {
                                            storage.saveDocument(l);
                                            break;
                                        }
                                    }
                                }
                            }

                            setConfiguration(storage);
                        })
        };

        roaming = new TreeItemWithContextMenu(rb.getString("key.roaming"), roaming_menu);
        // Unlike receive lists and zones, the roaming heading opens a settings pane of its own.
        strv.addTreeItem(roaming, () -> {
            savePrevContent();
            center_panel.setContent(plRoamingSettings.getView());
            plRoamingSettings.getController().setConfiguration(storage);
        });

        TreeItemWithContextMenu.MenuDescriptor[] scanning_menu = {
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.add_scanlist"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            Document sec = Scanlist.newConfigurationSection(storage);
                            if (null == sec) {
                                return;
                            }

                            // The same re-saving in ascending scanlist_id order, bounded by
                            // MAX_NOF_SCANLISTS.
                            storage.saveDocument(sec);
                            Set<Document> lists = storage.getDocuments("scanlist");
                            for (Document l : lists) {
                                storage.removeDocument(l);
                            }
                            for (int i = 0; i < Scanlist.MAX_NOF_SCANLISTS; i++) {
                                final String id_str = Integer.toString(i);
                                for (Document l : lists) {
                                    final String lid_str = l.getValue("scanlist_id");
                                    if (null != lid_str) {
                                        if (lid_str.equals(id_str)) {
                                            storage.saveDocument(l);
                                            break;
                                        }
                                    }
                                }
                            }

                            setConfiguration(storage);
                        })
        };

        scanning = new TreeItemWithContextMenu(rb.getString("key.scanning"), scanning_menu);
        // The scanning heading opens the scan settings pane.
        strv.addTreeItem(scanning, () -> {
            savePrevContent();
            center_panel.setContent(plScanSettings.getView());
            plScanSettings.getController().setConfiguration(storage);
        });

        TreeItemWithContextMenu.MenuDescriptor[] d = {
                new TreeItemWithContextMenu.MenuDescriptor(rb.getString("key.add_channel"),
                        () -> {
                            if (null == storage) {
                                return;
                            }
                            // A null section means no channel was made, and nothing changes.
                            Channel sec = Channel.newConfigurationSection(storage);
                            if (null == sec) {
                                return;
                            }
                            // The new channel is initialised before it is saved; then the tree is
                            // rebuilt and the channels table, if already loaded, is refreshed.
                            sec.init();
                            storage.saveDocument(sec);
                            setConfiguration(storage);
                            if (plChannelsTable.isLoaded()) {
                                plChannelsTable.getController().setConfiguration(storage);
                            }
                        })
        };

        chans_item = new TreeItemWithContextMenu(rb.getString("key.channels_list"), d);
        // The channels heading shows the table of all channels.
        strv.addTreeItem(chans_item, () -> {
            savePrevContent();
            center_panel.setContent(plChannelsTable.getView());
            plChannelsTable.getController().setConfiguration(storage);
        });

        // The default listener shows the radio information pane, using the same save-then-show
        // order.
        strv.setDefaultListener(() -> {
            savePrevContent();
            center_panel.setContent(plRadioInfo.getView());
            plRadioInfo.getController().setConfiguration(storage);
        });
    }

    /**
     * Stores the configuration and, when it is not null, rebuilds every dynamic part of the tree
     * and refreshes the panes already loaded. load must have run first, because the headings it
     * creates are cleared here. Remove and add actions call this method too, so each such edit
     * rebuilds the whole tree.
     */
    @Override
    public void setConfiguration(final DocumentsStorage storage) {
        // Stored before the null check, so passing null leaves every menu action and handler
        // inert.
        this.storage = storage;
        if (null == storage) {
            return;
        }

        // strv is selected in the settings tree before any items are rebuilt.
        this.settings_tree.getSelectionModel().select(strv);

        // Checked once per rebuild against a path relative to the working directory; the result
        // only matters for channels whose enc_level is not 0.
        boolean fileNotExists = Files.notExists(Paths.get("EP"));
        // The shared lists used by the editors are refreshed before any item is built.
        RadioGUIUtils.updateContactList(storage);
        RadioGUIUtils.updateRxLists(storage);
        RadioGUIUtils.updateRoamLists(storage);
        RadioGUIUtils.updateScanLists(storage);
        RadioGUIUtils.updateKeyIDList(storage);

        // Old channel items are dropped, then each channel document is logged and added.
        chans_item.getChildren().clear();
        Set<Document> ch_sections = storage.getDocuments("chan_setts");
        for (Document s : ch_sections) {
            //Без EP конфигурация с шифрованием каналов считается неверной
            if (fileNotExists && (0 != s.getValueInt("enc_level", 0))) {
                MessageBox.show(
                        null,
                        "Неверная конфигурация. Создайте конфигурацию заново!",
                        "Неверная конфигурация",
                        16777216
                );
                // The first encrypted channel found while the file is absent shows the message and
                // stops the rebuild here. The channel list then holds only the channels added so
                // far, and the other lists and loaded panes are not refreshed.
                return;
            }

            PRINT.LN(s.toString());
            addChannel(s);
        }

        // Each heading is cleared and then refilled from its documents.
        rx_list.getChildren().clear();
        Set<Document> rxlists_sections = storage.getDocuments("rx_list");
        for (Document s : rxlists_sections) {
            // Only documents that are RxList instances get items; other documents under the same
            // name are skipped.
            if (s instanceof RxList) {
                addRxList((RxList) s);
            }
        }

        // The same instanceof filter applies to zones, roam lists and scan lists.
        zones.getChildren().clear();
        Set<Document> zones_sections = storage.getDocuments("radio_zone");
        for (Document s : zones_sections) {
            if (s instanceof Zone) {
                addZone(storage, (Zone) s);
            }
        }

        roaming.getChildren().clear();
        Set<Document> roamlists_sections = storage.getDocuments("roamlist");
        for (Document s : roamlists_sections) {
            if (s instanceof Roamlist) {
                addRoamlist(storage, (Roamlist) s);
            }
        }

        scanning.getChildren().clear();
        Set<Document> scanlists_sections = storage.getDocuments("scanlist");
        for (Document s : scanlists_sections) {
            if (s instanceof Scanlist) {
                addScanlist(storage, (Scanlist) s);
            }
        }

        // The encryption banks are rebuilt after all lists, from the same storage.
        updateEncryptionBanks(storage);

        // Only panes that are already loaded are refreshed here; the others receive the storage
        // when their tree item is selected.
        if (plChannelsTable.isLoaded()) {
            plChannelsTable.getController().setConfiguration(storage);
        }
        if (plMainSettings.isLoaded()) {
            plMainSettings.getController().setConfiguration(storage);
        }
        if (plButtons.isLoaded()) {
            plButtons.getController().setConfiguration(storage);
        }
        if (plDigitalSettings.isLoaded()) {
            plDigitalSettings.getController().setConfiguration(storage);
        }
        if (plAudioSettings.isLoaded()) {
            plAudioSettings.getController().setConfiguration(storage);
        }
        // A loaded radio information pane is also shown, replacing whatever editor was in the
        // center panel.
        if (plRadioInfo.isLoaded()) {
            plRadioInfo.getController().setConfiguration(storage);
            center_panel.setContent(plRadioInfo.getView());
        }
        if (plRoamingSettings.isLoaded()) {
            plRoamingSettings.getController().setConfiguration(storage);
        }
        if (plScanSettings.isLoaded()) {
            plScanSettings.getController().setConfiguration(storage);
        }
    }

    /**
     * Runs on the JavaFX thread and identifies the controller that sent the notification by
     * identity, checking isLoaded before each getController. The first match handles it and
     * returns.
     */
    private void doUpdate(Observable src, Object arg1) {
        PRINT.LN("doUpdate():" + src.toString());
        // Channel pane changes only rename the open channel's item by current_id. The section
        // reaches storage only when the pane is left through savePrevContent.
        if (plChannelSettings.isLoaded() && src == plChannelSettings.getController()) {
            Document section = plChannelSettings.getController().updateChannelConfigurationSection();
            if (null != section) {
                updateName(chans_item.getChildren(), current_id, section.getValue("chan_name"));
            }
            return;
        }

        if (plChannelsTable.isLoaded() && src == plChannelsTable.getController()) {
            // The table reports what it did through getLastAction. For an update, arg1 must be the
            // changed channel document; a delete rebuilds the whole tree; anything else is
            // ignored.
            switch (plChannelsTable.getController().getLastAction()) {
                case ChannelsTablePaneController.LAST_ACTION_CHAN_UPDATED: {
                    Document sec = (Document) arg1;
                    String id = sec.getValue("chan_id");
                    updateName(chans_item.getChildren(), Integer.parseInt(id), sec.getValue("chan_name"));
                    break;
                }
                case ChannelsTablePaneController.LAST_ACTION_CHAN_DELETED:
                    setConfiguration(storage);
                    break;
                default:
                    break;
            }
            return;
        }

        if (plRxListEditor.isLoaded()) {
            RxListEditorPaneController c = plRxListEditor.getController();
            if (src == c) {
                // Receive, roam and scan list editors refresh their shared lists after the rename;
                // zone edits only rename.
                updateName(rx_list.getChildren(), c.getListID(), c.getListName());
                RadioGUIUtils.updateRxLists(storage);
                return;
            }
        }

        if (plZoneEditor.isLoaded()) {
            ZoneEditorPaneController c = plZoneEditor.getController();
            if (src == c) {
                updateName(zones.getChildren(), c.getZoneID(), c.getZoneName());
                return;
            }
        }

        if (plRoamlistEditor.isLoaded()) {
            RoamlistEditorPaneController c = plRoamlistEditor.getController();
            if (src == c) {
                updateName(roaming.getChildren(), c.getListID(), c.getListName());
                RadioGUIUtils.updateRoamLists(storage);
                return;
            }
        }

        if (plScanlistEditor.isLoaded()) {
            ScanlistEditorPaneController c = plScanlistEditor.getController();
            if (src == c) {
                updateName(scanning.getChildren(), c.getListID(), c.getListName());
                RadioGUIUtils.updateScanLists(storage);
            }
        }
    }

    /**
     * Whatever thread the notification comes on, Platform.runLater queues doUpdate on the JavaFX
     * application thread, where it runs after this call returns.
     */
    @Override
    public void update(final Observable src, final Object arg1) {
        Platform.runLater(() -> PanesManagerA73.this.doUpdate(src, arg1));
    }

    /**
     * A new handler is made on every call.
     */
    @Override
    public MainMenuHandler getPrefsMainMenuHandler() {
        return new A73PrefsMenuHandler(rb);
    }

    /**
     * Внедрение в меню произвольных строк и дополнительных действий
     */
    @Override
    public void setMenuBar(MenuBar bar) {
        // Appends, to each menu whose text equals the localized actions title: write keys, a
        // separator, key export and import, another separator, and restore radio. Nothing is added
        // if no menu matches, and every matching menu gets its own set.
        List<Menu> menus = bar.getMenus();

        String txt = rb.getString("key.menu_actions");
        for (Menu m : menus) {
            if (txt.contentEquals(m.getText())) {
                MenuItem mi = new MenuItem(rb.getString("key.write_encryption_keys"));
                // Handlers are created on each click and receive m_stage at that moment, so
                // setStage may run after this method.
                mi.setOnAction(e -> new A73ActionWriteKeysMenuHandler(rb).handle(e, m_stage));
                m.getItems().add(mi);
                m.getItems().add(new SeparatorMenuItem());
                mi = new MenuItem(rb.getString("key.enc_keys_export"));
                // The lambda reads the storage field when clicked, so export uses the
                // configuration loaded at that time.
                mi.setOnAction(e -> new ExportPrivacyKeysMenuHandler(storage, rb).handle(e, m_stage));
                m.getItems().add(mi);
                mi = new MenuItem(rb.getString("key.enc_keys_import"));
                mi.setOnAction(e -> {
                    ImportPrivacyKeysMenuHandler h = new ImportPrivacyKeysMenuHandler(storage, rb);
                    // The encryption pane is refreshed only when the import handler returns true.
                    if (h.handle(e, m_stage)) {
                        plEncryptionSettings.getController().setConfiguration(storage);
                    }
                });
                m.getItems().add(mi);
                m.getItems().add(new SeparatorMenuItem());
                mi = new MenuItem(rb.getString("key.restore_radio"));
                mi.setOnAction(e -> new A73ActionRestoreRadioMenuHandler(rb).handle(e, m_stage));
                m.getItems().add(mi);
            }
        }
    }

    /**
     * Stores the window handed to the menu handlers; until this is called they receive null.
     */
    @Override
    public void setStage(Stage stage) {
        m_stage = stage;
    }
}
