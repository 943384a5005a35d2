/*
 * Tree item that carries its own context menu, built once in the constructor from an array of text
 * and handler pairs; SettingsTreeView's cells attach this menu when they display the item.
 */
package gen.gui.maintree;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;

public class TreeItemWithContextMenu extends TreeItem<String> {
    private final ContextMenu cm = new ContextMenu();

    public interface ContextMenuHandler {
        void handle();
    }

    public static class MenuDescriptor {
        private final String text;
        public MenuDescriptor(String text, ContextMenuHandler h) {
            this.text = text;
            this.h = h;
        }
        private final ContextMenuHandler h;
    }

    public TreeItemWithContextMenu(String v, MenuDescriptor[] descr) {
        // One menu entry per descriptor, in array order; an empty array leaves the menu empty.
        for (MenuDescriptor d : descr) {
            MenuItem item = new MenuItem(d.text);
            item.setOnAction((t)-> {
                d.h.handle();
            });
            cm.getItems().add(item);
        }
        setValue(v);
        setExpanded(true);
    }

    public ContextMenu getMenu() {
        return cm;
    }
}
