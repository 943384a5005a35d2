/*
 * Makes itself the expanded root of a given TreeView and routes selection changes to callbacks
 * registered per item. Items added through addTreeItem or addTreeSubItem are kept in two maps with
 * their listener. On each selection the sub-item map is checked first, then the top-level map, and
 * the default listener runs only when neither has an entry. A custom cell shows each item's
 * graphic and, for TreeItemWithContextMenu items, that item's menu.
 */
package gen.gui.maintree;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class SettingsTreeView extends TreeItem<String> {
    public interface ItemSelectedListener {
        void selected();
    }

    private static final class TreeCellImpl extends TreeCell<String> {
        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                setText((getItem() == null) ? "" : getItem());
                setGraphic(getTreeItem().getGraphic());
                TreeItem<String> ti = getTreeItem();
                // Cells are reused for different items, so the menu is cleared for items without
                // one; otherwise a menu from an earlier item would stay attached.
                if (ti instanceof TreeItemWithContextMenu) {
                    setContextMenu(((TreeItemWithContextMenu)ti).getMenu());
                } else
                    setContextMenu(null);
            }
        }
    }

    private final Map<TreeItem<String>, ItemSelectedListener> items = new HashMap<>();
    private final Map<TreeItem<String>, ItemSelectedListener> subItems = new HashMap<>();
    private ItemSelectedListener default_listener = null;

    public SettingsTreeView(TreeView<String> tv, String value) {
        super(value);
        setExpanded(true);
        tv.setCellFactory(p -> new TreeCellImpl());
        tv.setRoot(this);
        tv.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // When the selection is cleared, newValue is null; neither map holds a null key unless
            // one was added, so the default listener runs.
            ItemSelectedListener l = subItems.get(newValue);
            if (l != null) {
                l.selected();
                return;
            }
            l = items.get(newValue);
            if (l != null) {
                l.selected();
                return;
            }
            if (null != default_listener) {
                default_listener.selected();
            }
        });
    }

    public void addTreeItem(TreeItem<String> ti, ItemSelectedListener l) {
        items.put(ti, l);
        getChildren().add(ti);
    }

    public void addTreeSubItem(TreeItem<String> parent, TreeItem<String> ti, ItemSelectedListener l) {
        subItems.put(ti, l);
        parent.getChildren().add(ti);
    }

    public void setDefaultListener(ItemSelectedListener l) {
        default_listener = l;
    }
}
