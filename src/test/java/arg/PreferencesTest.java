/*
 * Checks the File › Preferences dialog for two models. Each control writes through at once, either
 * to the A73 protocol's password or to the App preference store. The theme choice only shows in
 * the stylesheets of a window started afterwards. The store outlives each test, so start records
 * the language and theme before anything changes, and restore writes them back after every test.
 */
package arg;

import static arg.Cps.fx;
import static arg.Cps.lookup;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arg.protocols.A73Protocol;
import gen.gui.MainPaneController;
import gen.prefs.App;

import javafx.event.ActionEvent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PreferencesTest {

    /**
     * Set by start; each test here calls start before changing a preference, so restore has values
     * to put back.
     */
    private String lang, theme;

    private Cps start(String model) throws Exception {
        Cps cps = Cps.start(model);
        lang = App.get(App.LANG, "0");
        theme = App.get(App.THEME, "0");
        return cps;
    }

    @AfterEach
    void restore() {
        App.put(App.LANG, lang);
        App.put(App.THEME, theme);
    }

    /**
     * lookup runs on the test thread, and only the selection change is moved onto the FX thread.
     */
    private static void select(String id, int i) throws Exception {
        ComboBox<?> c = lookup(id);
        fx(() -> { c.getSelectionModel().select(i); return null; });
    }

    @Test
    void a73PreferencesSetTheRadioPasswordThemeAndLanguage() throws Exception {
        Cps cps = start("start.a73_choose_uhf");
        fx(() -> { cps.main.prefsFile(null); return null; });
        ComboBox<String> ports = lookup("comPortSelector");
        // The selector lists one entry per serial port that jSerialComm reports, so the expected
        // count depends on the machine.
        assertEquals(com.fazecast.jSerialComm.SerialPort.getCommPorts().length, fx(() -> ports.getItems().size()));
        PasswordField pwd = lookup("password");
        fx(() -> { pwd.setText("abc"); return null; });
        assertEquals("90DAD17FCFF9DC007EECF3757E79146E", A73Protocol.getPassword());   // MD5 of "abc"
        fx(() -> { pwd.setText(""); return null; });
        // An empty password field yields an empty string, not a hash.
        assertEquals("", A73Protocol.getPassword());
        select("langSelector", 1);
        assertEquals("1", App.get(App.LANG, "0"));
        // the theme applies at the next start: 1 dark, 0 light
        assertTrue(sheetsAfterRestart(1).contains("/application_night.css"));
        assertTrue(sheetsAfterRestart(0).contains("/application_flat.css"));
    }

    /** Picks the theme in File › Preferences, starts the CPS again and returns its window's stylesheets. */
    private static String sheetsAfterRestart(int theme) throws Exception {
        fx(() -> { MainPaneController.get().prefsFile(null); return null; });
        select("themeSelector", theme);
        // The theme is stored at the moment it is picked, before any restart.
        assertEquals(Integer.toString(theme), App.get(App.THEME, ""));
        // A new Cps instance is started after the preference is stored, so its scene's stylesheets
        // reflect the choice.
        Cps next = Cps.start("start.a73_choose_uhf");
        return fx(() -> next.tree().getScene().getStylesheets().toString());
    }

    @Test
    void drPreferencesSetTheAddressLoginAndPassword() throws Exception {
        Cps cps = start("start.dr50_choose_uhf");
        fx(() -> { cps.main.prefsFile(null); return null; });
        String[][] fields = {{"ip_address", "127.0.0.1", App.CON_ADDRESS}, {"user_name", "oper", App.CON_LOGIN},
            {"user_pwd", "secret", App.CON_PASSWORD}};
        for (String[] f : fields) {
            TextField t = lookup(f[0]);
            fx(() -> {
                t.setText(f[1]);
                // The value is committed on the action event, as pressing Enter would do; the
                // assertion below checks that it reached the store.
                t.fireEvent(new ActionEvent());
                return null;
            });
            assertEquals(f[1], App.get(f[2], ""));
        }
        // restore does not put back the connection login and password, so they are set here to
        // admin, the values UpdaterTest also types in.
        App.put(App.CON_LOGIN, "admin");
        App.put(App.CON_PASSWORD, "admin");
        select("langSelector", 1);
        assertEquals("1", App.get(App.LANG, "0"));
    }
}
