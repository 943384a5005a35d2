/*
 * Keeps the main window's settings tree, center panel and resource bundle in static fields and
 * passes them to a loader that builds the panes manager for a model. loadPanesManager copies the
 * current values into the loader just before load, so the setters must be called first, and a
 * missing loader causes a NullPointerException.
 */
package gen.radio;

import gen.gui.PanesManager;

import java.util.ResourceBundle;

import javafx.scene.control.ScrollPane;
import javafx.scene.control.TreeView;

/**
 * Связывает главное окно с менеджером панелей выбранной модели.
 */
public class RadioGUI {

    /**
     * Subclasses should read settings_tree, center_panel and rb inside load, because they are
     * filled only just before it is called.
     */
    public abstract static class PanesManagerLoader {
        protected TreeView<String> settings_tree;
        protected ScrollPane center_panel;
        protected ResourceBundle rb;

        public abstract PanesManager load(RadioDescriptor d);
    }

    private static TreeView<String> settings_tree = null;
    private static ScrollPane center_panel = null;
    private static ResourceBundle rb = null;
    private static PanesManagerLoader loader = null;

    public static void setCenterPanel(ScrollPane p) {
        center_panel = p;
    }

    public static void setSettingsTree(TreeView<String> t) {
        settings_tree = t;
    }

    public static void setResourceBundle(ResourceBundle bundle) {
        rb = bundle;
    }

    public static void setPanesManagerLoader(PanesManagerLoader l) {
        loader = l;
    }

    public static PanesManager loadPanesManager(RadioDescriptor d) {
        loader.settings_tree = settings_tree;
        loader.center_panel = center_panel;
        loader.rb = rb;
        return loader.load(d);
    }
}
