/*
 * Context-menu tree item that also holds an int id fixed at construction.
 */
package gen.gui.maintree;

public class TreeSubItemWithContextMenu extends TreeItemWithContextMenu {
    private final int id;

    public TreeSubItemWithContextMenu(String v, TreeItemWithContextMenu.MenuDescriptor[] descr, int id) {
        super(v, descr);
        this.id = id;
    }

    public int getId() { return id; }
}
