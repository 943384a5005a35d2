/*
 * Drives the settings editor for one radio model: it builds a navigation tree and, when a tree
 * item is picked, swaps the matching pane into a scroll pane. All panes come from FXML loaders
 * made in the constructor. load() must run before setConfiguration, because it creates the tree
 * and the channels node that setConfiguration fills with one sub-item per channel document. Every
 * pane switch first calls savePrevContent, so leaving the channel pane commits its edits to
 * storage. Each channel sub-item has a copy/paste context menu, and all of them share the
 * chann_copy field.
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
import gen.radio.dr25.gui.mainmenu.DR25PrefsMenuHandler;

import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import belrivio.PRINT;

public class PanesManagerDR25APCO implements PanesManager
{
    private final ResourceBundle                            rb;

    private final ScrollPane                                center_panel;
    private final TreeView<String>                          settings_tree;
    /**
     * Stays null until load() creates it, and addChannel needs it to attach channel sub-items.
     */
    private       SettingsTreeView                          strv = null;

    private final PaneLoader<RadioInfoController>           plRadioInfo;
    private final PaneLoader<ChannelsTablePaneControllerAPCO> plChannelsTable;
    private final PaneLoader<RoIPSettingsPaneController>    plRoIPSettings;
    private final PaneLoader<AccessSettingsPaneController>   plAccessSettings;
    private final PaneLoader<ChannelSettingsPaneControllerAPCO>   plChannelSettings;

    /**
     * Null until setConfiguration runs; the save path and the copy/paste actions return early
     * while it is null.
     */
    private DocumentsStorage                                storage = null;

    private TreeItem<String>                                chans_item = null;
    /**
     * Holds the document picked by the copy action on any channel, so a paste on a different
     * channel can read it.
     */
    private Document                                        chann_copy = null;
    private int                                             current_id = -1;

    /**
     * Does a linear search on the given id and renames only the first match; an unknown id changes
     * nothing. Every child is cast to TreeSubItemWithContextMenu, which holds because addChannel
     * is the only place that adds channel children.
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
     * The controller builds the updated section, and null means there is nothing to save. If
     * chan_id is not numeric, the error is logged and the tree name is left as it was, but the
     * section is still saved.
     */
    private void saveSettingsFromChannelPane()
    {
        if(null == storage) return;

        Document section = plChannelSettings.getController().updateChannelConfigurationSection();
        if(null != section) {

            try {
                int id = Integer.parseInt(section.getValue("chan_id"));
                updateName(chans_item.getChildren(), id, section.getValue("chan_name"));
            } catch(NumberFormatException ex) {
                PRINT.LN(ex.getMessage());
            }
            storage.saveDocument(section);
        }
    }

    private void savePrevContent()
    {
        Node prev = center_panel.getContent();
        if (prev == null) return;

        // Views are compared by identity, so only the channel pane has work to do here; the other
        // panes need no save step.
        if (prev == plChannelSettings.getView()) {
            // The listener is removed before saving and clearing, and the next channel selection
            // adds it again, so the manager never stays registered twice.
            plChannelSettings.getController().deleteObserver(this);
            saveSettingsFromChannelPane();
            plChannelSettings.getController().setChannelSettings(null);
        }
    }

    private void addChannel(Document sec)
    {
        // This parse has no catch, so a non-numeric chan_id throws and stops the channel loop in
        // setConfiguration.
        int    id    = Integer.parseInt(sec.getValue("chan_id"));
        String name = sec.getValue("chan_name");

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
                    // Paste needs both a loaded storage and an earlier copy; otherwise it does
                    // nothing.
                    if (null == storage) return;
                    if (null == chann_copy) return;

                    String id_str_remove = Integer.toString(id);
                    Set<Document> ch_sections = storage.getDocuments("chan_setts");
                    for (Document s : ch_sections) {
                        String id_str = s.getValue("chan_id");
                        if (null == id_str) continue;

                        if (id_str.equals(id_str_remove)) {
                            // The pane is detached while the target document is overwritten and
                            // reloaded into it, then attached again.
                            plChannelSettings.getController().deleteObserver(this);
                            // keep the target channel's own id after copying
                            String old_id = s.getValue("chan_id");
                            s.copy(chann_copy);
                            s.setValue("chan_id", old_id);
                            plChannelSettings.getController().setChannelSettings(s);
                            // Refreshes the tree label, because the pasted content may carry the
                            // source channel's name.
                            updateName(chans_item.getChildren(), id, s.getValue("chan_name"));
                            plChannelSettings.getController().addObserver(this);
                            break;
                        }
                    }
                })
        };
        // The id stored on the item is the key that updateName later searches for.
        TreeItemWithContextMenu chan_item = new TreeSubItemWithContextMenu(name, d, id);

        strv.addTreeSubItem(chans_item, chan_item, () -> {
            // The previous pane is saved before the channel pane is rebound, so switching from one
            // channel to another commits the first channel's edits.
            savePrevContent();

            ChannelSettingsPaneControllerAPCO c = plChannelSettings.getController();
            c.setChannelSettings(sec);

            current_id = id;
            center_panel.setContent(plChannelSettings.getView());
            center_panel.layout();

            c.addObserver(this);
        });
    }
    
    /**
     * Only creates the pane loaders; the tree is not built until load().
     */
    public PanesManagerDR25APCO(TreeView<String> settings_tree, ScrollPane center_panel, ResourceBundle rb)
    {
        this.rb           = rb;
        this.center_panel = center_panel;
        this.settings_tree= settings_tree;

        plRadioInfo = new PaneLoader<>("/cps/fxml/dr25/RadioInfo.fxml", rb, this);

        plChannelsTable = new PaneLoader<>("/cps/fxml/dr25/ChannelsTablePaneAPCO.fxml", rb, this);
        plAccessSettings = new PaneLoader<>("/cps/fxml/dr25/AccessSettingsPane.fxml", rb, this);

        plRoIPSettings = new PaneLoader<>("/cps/fxml/dr25/RoIPSettingsPane.fxml", rb, this);
        
        plChannelSettings = new PaneLoader<>("/cps/fxml/dr25/ChannelSettingsPaneAPCO.fxml", rb, this);

    }

    @Override
    public void update(Observable o, Object arg) {
    }

    @Override
    public void load()
    {
        String radioString;
        if(Radio.getDescriptor() instanceof DR25P23RadioDescriptor)
            radioString = rb.getString("key.DR25V");
        else
            radioString = rb.getString("key.DR25");
        // Integer division drops the remainder, so a low of 136500000 and a high of 174000000 give
        // "(136-174)".
        radioString +=      "(" + Radio.getDescriptor().getFreqLow()/1000000 +
                      "-" + Radio.getDescriptor().getFreqHigh()/1000000 + ")";
        strv = new SettingsTreeView(settings_tree, radioString);

        // Each top-level handler saves the channel pane first, then hands the current storage to
        // the shown pane; that storage is still null if setConfiguration has not run yet.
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

        chans_item = new TreeItem<>(rb.getString("key.channels_list"));
        // Expanded so the channel sub-items are visible as soon as they are added.
        chans_item.setExpanded(true);
        strv.addTreeItem(chans_item, () -> {
            savePrevContent();

            center_panel.setContent(plChannelsTable.getView());
            plChannelsTable.getController().setConfiguration(storage);
        });

        // Shows the radio info pane, after the same save step that the other handlers use.
        strv.setDefaultListener(() -> {
            savePrevContent();

            center_panel.setContent(plRadioInfo.getView());
            plRadioInfo.getController().setConfiguration(storage);
        });
    }

    @Override
    public void setConfiguration(DocumentsStorage storage)
    {
        // Stored even when null, but a null leaves the tree and the panes showing their previous
        // content.
        this.storage = storage;

        if(null == storage) return;

        // rebuild the channel sub-items from the new storage
        chans_item.getChildren().clear();
        Set<Document> ch_sections = storage.getDocuments("chan_setts");
        // Sub-items are added in the set's iteration order, and every channel document becomes one
        // item.
        for (Document s : ch_sections) addChannel(s);

        // Only panes that are already loaded get the new storage now; the rest receive it from
        // their tree handlers when first shown.
        if (plChannelsTable.isLoaded()) plChannelsTable.getController().setConfiguration(storage);
        if (plRoIPSettings.isLoaded())  plRoIPSettings.getController().setConfiguration(storage);

        if (plAccessSettings.isLoaded()) plAccessSettings.getController().setConfiguration(storage);

        if(plRadioInfo.isLoaded()) {
            plRadioInfo.getController().setConfiguration(storage);
            // After a reload the center area goes back to the radio info pane, if it is loaded.
            center_panel.setContent(plRadioInfo.getView());
        }

        settings_tree.getSelectionModel().select(strv);
    }

    @Override
    public MainMenuHandler getPrefsMainMenuHandler() {
        // Makes a new handler on each call, built only from the resource bundle.
        return new DR25PrefsMenuHandler(rb);
    }

    @Override
    public void setMenuBar(MenuBar bar) {

    }

    @Override
    public void setStage(Stage stage) {

    }
}
