/*
 * Gets pane resource streams from the module named CPS in the boot module layer instead of the
 * base loader's default source.
 */
package arg;

import gen.gui.PaneLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;

public class DRConfigCPSModulePaneLoader<T> extends PaneLoader<T> {
    public DRConfigCPSModulePaneLoader(String path, ResourceBundle rb) {
        super(path, rb);
    }
    @Override
    protected InputStream
        getInputStream(String path) throws IOException {
            // orElseThrow throws NoSuchElementException if the boot layer has no CPS module; a
            // missing resource inside it yields a null stream.
            return ModuleLayer.boot().findModule("CPS")
                .orElseThrow().getResourceAsStream(path);
        }
}
