/*
 * Loads pane resources found through the Main class, with an optional Observer handed to the base
 * loader.
 */
package arg;

import gen.gui.PaneLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Observer;
import java.util.ResourceBundle;

public class DRConfigPaneLoader<T> extends PaneLoader<T> {
    
    public DRConfigPaneLoader(String path, ResourceBundle rb) {
        super(path, rb);
    }

    public DRConfigPaneLoader(String path, ResourceBundle rb, Observer observer) {
        super(path, rb, observer);
    }
    
    @Override
    protected InputStream getInputStream(String path) throws IOException {
        // requireNonNull turns a missing resource into an immediate NullPointerException instead
        // of a null URL, and a relative path resolves against Main's package.
        return Objects.requireNonNull(Main.class.getResource(path)).openStream();
    }

}
