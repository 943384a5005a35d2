package arg;

import gen.RBundle;
import gen.gui.MainPaneController;
import gen.gui.maintree.TreeItemWithContextMenu;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the CPS as a user does (arg.Main, the model chooser) and works its window on the FX thread.
 */
public final class Cps {
    /**
     * The FX toolkit can be launched only once per JVM, so later starts reuse it and open a new
     * main window.
     */
    private static boolean launched = false;

    public final MainPaneController main;

    private Cps(MainPaneController main) {
        this.main = main;
    }

    /** Starts the CPS and picks the model whose chooser text has this bundle key. */
    public static synchronized Cps start(String chooserKey) throws Exception {
        // Kept to tell when a new controller has replaced the previous one.
        MainPaneController before = MainPaneController.get();
        if (!launched) {
            launched = true;
            // A daemon thread, so the JVM can exit when the tests end while this thread is still
            // inside main.
            Thread t = new Thread(() -> Main.main(new String[0]));
            t.setDaemon(true);
            t.start();
            // Polls every 50 ms, with no time limit, until the application object exists.
            while (gen.radio.AppInstance.getApp() == null)
                Thread.sleep(50);
        } else {
            // the previous main window goes, as if the program had been closed
            fx(() -> {
                // Without this, hiding the last window would end the FX runtime, and no later
                // start could show a window.
                Platform.setImplicitExit(false);
                new java.util.ArrayList<>(Window.getWindows()).forEach(Window::hide);
                return null;
            });
            Platform.runLater(() -> new Main().start(new Stage()));
        }
        // The model chooser is taken as the first DialogPane found in a showing window.
        DialogPane chooser = waitFor(() -> find(DialogPane.class));
        fx(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<String> models = (ComboBox<String>) chooser.lookup(".combo-box");
            models.setValue(RBundle.get().getString(chooserKey));
            ((Button) chooser.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        // Null means not ready, so the wait ends only when the controller has changed.
        waitFor(() -> MainPaneController.get() != before ? true : null);
        return new Cps(MainPaneController.get());
    }

    /**
     * Runs inline when already on the FX thread, where queuing and waiting would deadlock. An
     * exception from c comes back wrapped in ExecutionException, and after 20 s a TimeoutException
     * is thrown.
     */
    public static <T> T fx(Callable<T> c) throws Exception {
        if (Platform.isFxApplicationThread())
            return c.call();
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable e) {
                f.completeExceptionally(e);
            }
        });
        return f.get(20, TimeUnit.SECONDS);
    }

    /** Runs on the FX thread without waiting: for actions that open a modal box. */
    public static void later(Callable<?> c) {
        // A checked exception is rethrown unchecked and goes to the FX thread's uncaught handler,
        // not to the caller.
        Platform.runLater(() -> {
            try {
                c.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Waits for a box showing this text and presses its button of this type. */
    public static void answer(String text, ButtonType b) throws Exception {
        DialogPane box = waitFor(() -> {
            DialogPane p = find(DialogPane.class);
            // The box is matched by contains, so the text may be only part of the content.
            return p != null && p.getContentText() != null && p.getContentText().contains(text) ? p : null;
        });
        fx(() -> {
            ((Button) box.lookupButton(b)).fire();
            return null;
        });
    }

    /** Waits up to 20 s for a non-null answer. */
    public static <T> T waitFor(Supplier<T> s) throws Exception {
        return waitFor(s, 20);
    }

    public static <T> T waitFor(Supplier<T> s, int seconds) throws Exception {
        // For example, 20 seconds gives a deadline 20000 ms from now. Each check runs on the FX
        // thread, and both null and Boolean.FALSE mean not ready.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            T v = fx(s::get);
            if (v != null && !Boolean.FALSE.equals(v))
                return v;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** A node of this class in a showing window. */
    public static <T extends Node> T find(Class<T> c) {
        // Windows are searched in list order and the first match wins. A window not showing or
        // without a scene is skipped.
        for (Window win : Window.getWindows()) {
            if (!win.isShowing() || win.getScene() == null)
                continue;
            Node root = win.getScene().getRoot();
            if (c.isInstance(root))
                return c.cast(root);
            for (Node n : root.lookupAll("*"))
                if (c.isInstance(n))
                    return c.cast(n);
        }
        return null;
    }

    /** The node with this fx:id in the newest showing window that has one. */
    @SuppressWarnings("unchecked")
    public static <T> T lookup(String id) throws Exception {
        return waitFor(() -> {
            java.util.List<Window> ws = new java.util.ArrayList<>(Window.getWindows());
            // Reversed so the window last in the list is searched first.
            java.util.Collections.reverse(ws);
            return (T) ws.stream().filter(Window::isShowing).map(w -> w.getScene().lookup("#" + id))
                .filter(n -> n != null).findFirst().orElse(null);
        });
    }

    /** Waits for the success or error box of a radio job, closes it and returns its header and text. */
    public static String result() throws Exception {
        DialogPane box = waitFor(() -> {
            DialogPane p = find(DialogPane.class);
            String h = p == null ? null : p.getHeaderText();
            return text("progress.succ_msg").equals(h) || text("progress.error_msg").equals(h) ? p : null;
        }, 90);
        return fx(() -> {
            box.getScene().getWindow().hide();
            return box.getHeaderText() + (box.getContentText() == null ? "" : ": " + box.getContentText());
        });
    }

    /** Fires the item of the Actions menu with this text. */
    public static void action(String text) throws Exception {
        javafx.scene.control.MenuBar bar = lookup("menuBar");
        fx(() -> {
            // Every item with this text fires, in every menu.
            for (javafx.scene.control.Menu m : bar.getMenus())
                for (MenuItem i : m.getItems())
                    if (text.equals(i.getText()))
                        i.fire();
            return null;
        });
    }

    public static String text(String key) {
        return RBundle.get().getString(key);
    }

    @SuppressWarnings("unchecked")
    public TreeView<String> tree() {
        // Returns the first showing window with a settings_tree, or null if there is none.
        return (TreeView<String>) Window.getWindows().stream().filter(Window::isShowing)
            .map(w -> w.getScene().lookup("#settings_tree")).filter(n -> n != null).findFirst().orElse(null);
    }

    /** The tree item with this text, searched depth first. */
    public TreeItem<String> item(String text) throws Exception {
        return fx(() -> item(tree().getRoot(), text));
    }

    /**
     * Returns the first match in depth-first order, or null if no item has the text.
     */
    private static TreeItem<String> item(TreeItem<String> i, String text) {
        if (text.equals(i.getValue()))
            return i;
        for (TreeItem<String> c : i.getChildren()) {
            TreeItem<String> r = item(c, text);
            if (r != null)
                return r;
        }
        return null;
    }

    /** Selects the tree item as a click does and returns the centre pane's content. */
    public Node open(TreeItem<String> i) throws Exception {
        return fx(() -> {
            tree().getSelectionModel().select(i);
            // a CSS pass gives the new pane's controls their skins, as the next pulse would
            tree().getScene().getRoot().applyCss();
            tree().getScene().getRoot().layout();
            return ((ScrollPane) tree().getScene().lookup("#center_panel")).getContent();
        });
    }

    /** The control with this fx:id in the main window. */
    @SuppressWarnings("unchecked")
    public <T> T node(String id) throws Exception {
        return fx(() -> (T) tree().getScene().lookup("#" + id));
    }

    /** Fires the context menu entry with this text of a tree item. */
    public void menu(TreeItem<String> i, String text) throws Exception {
        fx(() -> {
            // The item must be a TreeItemWithContextMenu, otherwise the cast throws. Every entry
            // with this text fires.
            for (MenuItem m : ((TreeItemWithContextMenu) i).getMenu().getItems())
                if (text.equals(m.getText()))
                    m.fire();
            return null;
        });
    }
}
