/*
 * Drives the running configuration program through Cps on the JavaFX thread for the A73-family
 * models. The tests open settings panes, edit fields, fire tree and table context menus and
 * buttons, and check both the visible tree and the document storage behind it. Each test begins
 * with Cps.start, which hides the previous windows and waits for a new main controller.
 */
package arg;

import static arg.Cps.fx;
import static arg.Cps.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import gen.configurations.ConfigurationUtils;
import gen.configurations.Document;
import gen.configurations.DocumentsStorage;

import java.io.File;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class A73ScreensTest {

    /**
     * JUnit gives each test a fresh temporary directory, used here for the saved .conf file.
     */
    @TempDir
    Path dir;

    private static int count(TreeItem<String> i) throws Exception {
        // Children are read on the FX thread, where the tree is changed.
        return fx(() -> i.getChildren().size());
    }

    private static void all(Cps cps, TreeItem<String> i) throws Exception {
        assertNotNull(cps.open(i), i.getValue());
        // The children are copied on the FX thread and walked from the test thread, so panes
        // opened during the recursion cannot change the list being iterated. The item's label
        // serves as the failure message.
        for (TreeItem<String> c : fx(() -> new java.util.ArrayList<>(i.getChildren())))
            all(cps, c);
    }

    @Test
    void everyTreeItemOpensItsPaneInEachFamily() throws Exception {
        // Three chooser keys, one per model family, all walked in the same run.
        for (String model : new String[] {"start.a73_choose_uhf", "start.a74_choose_vhf", "start.a703_choose_uhf"}) {
            Cps cps = Cps.start(model);
            all(cps, fx(() -> cps.tree().getRoot()));
        }
    }

    @Test
    void changesInThePanesSurviveSaveAndOpen() throws Exception {
        Cps cps = Cps.start("start.a73_choose_uhf");
        cps.open(cps.item(text("key.main_settings")));
        TextField name = cps.node("station_name");
        fx(() -> { name.setText("BASE7"); return null; });
        cps.open(cps.item(text("key.roaming")));
        TextField beacon = cps.node("roam_beacon_tmt");
        fx(() -> { beacon.setText("45"); return null; });
        cps.open(cps.item(text("key.encryption_settings")));
        // The add-key button is found as the first button in the same parent as the key_len box.
        Button add = fx(() -> (Button) cps.tree().getScene().lookup("#key_len").getParent().lookup(".button"));
        fx(() -> { add.fire(); return null; });

        DocumentsStorage c = cps.main.getConfiguration();
        String path = new File(dir.toFile(), "a73.conf").getPath();
        ConfigurationUtils.saveToDisk(c, path);
        // newFile must refill this same storage object, because the assertion below reads c rather
        // than fetching the configuration again.
        fx(() -> { cps.main.newFile(null); return null; });
        assertNotEquals("BASE7", c.getDocuments("main_sets").stream().map(d -> d.getValue("station_name")).findFirst().orElse(null));
        // File › Open, as OpenMenuHandler and MainPaneController do it
        fx(() -> {
            // Clearing comes first because readFromDisk only adds. Without it, the defaults that
            // newFile put in would stay beside the loaded documents.
            c.clear();
            ConfigurationUtils.readFromDisk(c, path);
            cps.main.setConfiguration(c);
            return null;
        });
        cps.open(cps.item(text("key.main_settings")));
        assertEquals("BASE7", fx(() -> ((TextField) cps.node("station_name")).getText()));
        cps.open(cps.item(text("key.roaming")));
        assertEquals("45", fx(() -> ((TextField) cps.node("roam_beacon_tmt")).getText()));
        cps.open(cps.item(text("key.encryption_settings")));
        // The one key added before saving must be back in the table.
        assertEquals(1, fx(() -> ((TableView<?>) cps.node("keys_table")).getItems().size()));
    }

    @Test
    void contextMenusAddRemoveCopyAndPasteChannelsAndLists() throws Exception {
        Cps cps = Cps.start("start.a73_choose_uhf");
        // Each pair is the label key of a list node and the key of its add entry. All five lists
        // share the copy, paste and remove entries named after channels.
        String[][] lists = {{"key.channels_list", "key.add_channel"}, {"key.rx_list", "key.add_list"},
            {"key.zones", "key.add_zone"}, {"key.roaming", "key.add_roamlist"}, {"key.scanning", "key.add_scanlist"}};
        for (String[] l : lists) {
            TreeItem<String> parent = cps.item(text(l[0]));
            int n = count(parent);
            cps.menu(parent, text(l[1]));
            // The parent is looked up by its label again after the menu action, instead of reusing
            // the old reference.
            parent = cps.item(text(l[0]));
            assertEquals(n + 1, count(parent), l[0]);

            TreeItem<String> first = fx(() -> cps.item(text(l[0])).getChildren().get(0));
            // The child just added sits at index n, the end of the list, and receives the paste.
            TreeItem<String> last = fx(() -> cps.item(text(l[0])).getChildren().get(n));
            cps.menu(first, text("key.copy_channel"));
            cps.menu(last, text("key.paste_channel"));
            // After pasting, the new item shows the same label as the copied first item.
            assertEquals(first.getValue(), fx(last::getValue), l[0]);

            cps.menu(last, text("key.remove_channel"));
            assertEquals(n, count(cps.item(text(l[0]))), l[0]);
        }

        // a channel removed from its row's menu in the channel table: the tree follows, on the FX thread
        java.util.List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Exceptions thrown on any thread, the FX thread included, are collected here. A failure
        // in the tree update that follows the table removal then shows up in the final assertion.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        TreeItem<String> chans = cps.item(text("key.channels_list"));
        int n = count(chans);
        cps.open(chans);
        fx(() -> {
            TableRow<?> row = (TableRow<?>) cps.tree().getScene().lookup("#tblView .table-row-cell");
            // The first entry of the first row's menu removes that row's channel.
            row.getContextMenu().getItems().get(0).fire();
            return null;
        });
        // The tree follows the table later, so its size is polled rather than checked at once.
        Cps.waitFor(() -> chans.getChildren().size() == n - 1);
        assertEquals(java.util.List.of(), uncaught);
    }

    @Test
    void encryptionKeysBanksAndRegeneration() throws Exception {
        Cps cps = Cps.start("start.a73_choose_uhf");
        DocumentsStorage c = cps.main.getConfiguration();
        TreeItem<String> enc = cps.item(text("key.encryption_settings"));
        cps.open(enc);
        ComboBox<String> len = cps.node("key_len");
        Button add = fx(() -> (Button) len.getParent().lookup(".button"));
        // A 10-character key is added first, as an enc_key document.
        fx(() -> { len.setValue("10"); add.fire(); return null; });
        cps.menu(enc, text("key.add_encryption_bank"));
        assertEquals(1, count(cps.item(text("key.encryption_settings"))));
        assertEquals(1, c.getDocuments("additional_enc_key").size());
        fx(() -> { add.fire(); return null; });   // a new key goes into the bank too
        assertEquals(2, c.getDocuments("additional_enc_key").size());

        // a bank's key is edited in its pane
        TreeItem<String> bank = fx(() -> cps.item(text("key.encryption_settings")).getChildren().get(0));
        cps.open(bank);
        fx(() -> {
            TableView<Document> t = cps.node("keys_table");
            t.getSelectionModel().select(0);
            ((TextField) cps.node("key_value")).setText("0123456789");
            return null;
        });
        assertEquals("0123456789", c.getDocuments("additional_enc_key").iterator().next().getValue("key_v"));

        Document key = c.getDocuments("enc_key").iterator().next();
        String before = key.getValue("key_v");
        // later is used because the confirmation box is modal and a blocking fx call would not
        // return while it is open. answer then presses YES from the test thread.
        Cps.later(() -> { cps.menu(enc, text("key.regenerate_encryption_keys")); return null; });
        Cps.answer(text("key.regenerate_encryption_keys_confirmation"), ButtonType.YES);
        // Regeneration finishes later, so the test waits until the same key object holds a new
        // key_v.
        Cps.waitFor(() -> !before.equals(key.getValue("key_v")));

        cps.menu(bank, text("key.del_encryption_bank"));
        assertEquals(0, c.getDocuments("additional_enc_key").size());
        cps.open(enc);
        fx(() -> {
            ((TableView<?>) cps.node("keys_table")).getSelectionModel().select(0);
            return null;
        });
        // reduce keeps the last button beside key_len, which is the remove button.
        Button remove = fx(() -> (Button) len.getParent().lookupAll(".button").stream().reduce((a, b) -> b).get());
        fx(() -> { remove.fire(); return null; });
        assertEquals(1, c.getDocuments("enc_key").size());
        // The check compares by identity: the removed Document object itself must be gone from
        // storage.
        assertNull(c.getDocuments("enc_key").stream().filter(k -> k == key).findAny().orElse(null));
    }

    @Test
    void contactsAreAddedOnceAndRemoved() throws Exception {
        Cps cps = Cps.start("start.a73_choose_uhf");
        DocumentsStorage c = cps.main.getConfiguration();
        int n = c.getDocuments("cont_setts").size();
        cps.open(cps.item(text("key.contact_list")));
        TextField id = cps.node("new_contact_id");
        Button add = fx(() -> (Button) id.getParent().lookup(".button"));
        // The same id and name are submitted twice, and the second submission must not create a
        // second contact.
        for (int i = 0; i < 2; i++) {
            fx(() -> {
                id.setText("4001");
                ((TextField) cps.node("new_contact_name")).setText("Dispatch");
                add.fire();
                return null;
            });
        }
        assertEquals(n + 1, c.getDocuments("cont_setts").size());

        fx(() -> {
            TableView<?> t = cps.node("cont_tbl");
            // The CSS and layout passes create the row cells; lookupAll would not find them
            // otherwise.
            t.applyCss();
            t.layout();
            for (javafx.scene.Node r : t.lookupAll(".table-row-cell")) {
                javafx.scene.control.TableRow<?> row = (javafx.scene.control.TableRow<?>) r;
                // getItem is null on empty filler rows. The row at index n holds the contact added
                // after the n existing ones.
                if (row.getItem() != null && row.getIndex() == n)
                    row.getContextMenu().getItems().get(0).fire();
            }
            return null;
        });
        assertEquals(n, c.getDocuments("cont_setts").size());
    }
}
