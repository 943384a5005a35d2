/*
 * Drives the DR50 programming window through the Cps helper, first opening every settings pane
 * from the navigation tree for both band models. It then edits fields, copies a channel and
 * replaces a connection node, saves the configuration to a temporary file, reopens it and checks
 * that each edit came back. Every read or write of a control goes through Cps.fx, so it runs on
 * the JavaFX thread. The set and get helpers treat a node as a text field, or otherwise as a combo
 * box whose value is the selected index written in decimal.
 */
package arg;

import static arg.Cps.fx;
import static arg.Cps.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import gen.configurations.ConfigurationUtils;
import gen.configurations.DocumentsStorage;

import java.io.File;
import java.nio.file.Path;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DR50ScreensTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards; the saved
     * configuration file is written here.
     */
    @TempDir
    Path dir;

    /**
     * Text fields take v as text; any other node is cast to a combo box and v is parsed as the
     * index to select, so "1" picks the second entry and a non-numeric v throws
     * NumberFormatException.
     */
    private static void set(Cps cps, String id, String v) throws Exception {
        fx(() -> {
            Node n = cps.node(id);
            if (n instanceof TextField)
                ((TextField) n).setText(v);
            else
                ((ComboBox<?>) n).getSelectionModel().select(Integer.parseInt(v));
            // fx expects a task that returns a value, so a write-only task returns null.
            return null;
        });
    }

    /**
     * Counterpart of set, returning the text or the selected index as a string, so a value written
     * by set reads back unchanged, e.g. "5" for ts1_zone_id.
     */
    private static String get(Cps cps, String id) throws Exception {
        return fx(() -> {
            Node n = cps.node(id);
            return n instanceof TextField ? ((TextField) n).getText()
                : Integer.toString(((ComboBox<?>) n).getSelectionModel().getSelectedIndex());
        });
    }

    /**
     * Reads the i-th child of the channels list tree item on the FX thread; index 0 is the first
     * channel and an index past the end throws.
     */
    private static TreeItem<String> channel(Cps cps, int i) throws Exception {
        return fx(() -> cps.item(text("key.channels_list")).getChildren().get(i));
    }

    @Test
    void everyTreeItemOpensItsPaneForBothBands() throws Exception {
        for (String model : new String[] {"start.dr50_choose_uhf", "start.dr50_choose_vhf"}) {
            Cps cps = Cps.start(model);
            for (String key : new String[] {"key.access_settings", "key.connections_settings", "key.digradio_settings",
                "key.channels_list", "key.diagnostics", "key.diagnostics_wdt"})
                assertNotNull(cps.open(cps.item(text(key))), key);
            assertNotNull(cps.open(channel(cps, 0)));
            assertNotNull(cps.open(fx(() -> cps.tree().getRoot())));
            // The model name field must show the model_id value of the configuration's first
            // radio_info document.
            assertEquals(cps.main.getConfiguration().getDocuments("radio_info").iterator().next().getValue("model_id"),
                get(cps, "model_name"));
        }
    }

    @Test
    void editsCopyAndPasteSurviveSaveAndOpen() throws Exception {
        Cps cps = Cps.start("start.dr50_choose_uhf");
        // Each row holds a tree item key, a field id and a value. The value column is also what
        // get must return after reopening, so combo box rows hold indices.
        String[][] fields = {{"key.access_settings", "login", "oper"}, {"key.digradio_settings", "ts1_zone_id", "5"},
            {"key.diagnostics", "diag_server_port", "7000"}, {"key.diagnostics_wdt", "wdt_timeout", "120"},
            {"key.channels_list", "sql_level", "3"}, {"key.channels_list", "c_channel", "2"}};
        for (String[] f : fields) {
            cps.open(cps.item(text(f[0])));
            set(cps, f[1], f[2]);
        }
        // Channel 0 is named before copying so that the paste can be recognised by the tree label
        // alone.
        cps.open(channel(cps, 0));
        set(cps, "ch_name_field", "ALPHA");
        cps.menu(channel(cps, 0), text("key.copy_channel"));
        cps.menu(channel(cps, 3), text("key.paste_channel"));
        // The paste carries the name over, so channel 3's tree label now reads ALPHA.
        assertEquals("ALPHA", fx(() -> channel(cps, 3).getValue()));

        // a RoIP node is deleted, then a fixed one added
        cps.open(cps.item(text("key.connections_settings")));
        // lookup returns the first match, so this fires the delete button in the first row of the
        // action-cell column.
        fx(() -> {
            ((Button) cps.tree().getScene().lookup(".action-button-table-cell .button")).fire();
            return null;
        });
        set(cps, "new_roip_node_mode", "1");
        set(cps, "new_roip_node_ip", "192.0.2.7");
        set(cps, "new_roip_node_port", "5000");
        fx(() -> { ((Button) cps.node("add_node_btn")).fire(); return null; });

        DocumentsStorage c = cps.main.getConfiguration();
        String path = new File(dir.toFile(), "dr50.conf").getPath();
        cps.open(cps.item(text("key.access_settings")));   // leaves the channel pane: its edits are kept
        ConfigurationUtils.saveToDisk(c, path);
        // newFile empties the window before the storage is cleared and read back, so the panes are
        // rebuilt from the file's contents only.
        fx(() -> { cps.main.newFile(null); return null; });
        fx(() -> {
            // The same storage object c is cleared, filled from the file and handed back to the
            // main controller.
            c.clear();
            ConfigurationUtils.readFromDisk(c, path);
            cps.main.setConfiguration(c);
            return null;
        });
        // the opened file shows the radio info, the tree's selected item, though the WDT pane was opened before
        assertNotNull(fx(() -> ((ScrollPane) cps.node("center_panel")).getContent().lookup("#model_name")));
        for (String[] f : fields) {
            cps.open(cps.item(text(f[0])));
            assertEquals(f[2], get(cps, f[1]), f[1]);
        }
        assertEquals("ALPHA", fx(() -> channel(cps, 0).getValue()));
        assertEquals("ALPHA", fx(() -> channel(cps, 3).getValue()));
        cps.open(cps.item(text("key.connections_settings")));
        TableView<?> nodes = cps.node("connection_tbl");
        // After the delete and the add, the table holds ten rows, and exactly one of them shows
        // the added node as ip:port in its first column.
        assertEquals(10, fx(() -> nodes.getItems().size()));
        assertEquals(1, fx(() -> java.util.stream.IntStream.range(0, 10)
            .filter(i -> "192.0.2.7:5000".equals(nodes.getColumns().get(0).getCellData(i))).count()));
    }
}
