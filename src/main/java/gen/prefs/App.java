/*
 * Gives static access to user preferences, keyed by the string constants declared here and stored
 * in the Preferences node for the package of the class that Vendor.PrefsPath() returns. The
 * connection address key is handled differently: get and put read and write an in-memory field
 * instead, so its value lasts only while the program runs and starts from the fixed default each
 * time.
 */
package gen.prefs;

import gen.Vendor;

import java.util.prefs.Preferences;

public class App {
    public static final String LANG = "lang";
    public static final String THEME = "theme";
    public static final String LAST_SAVE_PATH = "last_save_path";
    public static final String LAST_OPEN_PATH = "last_open_path";
    public static final String LAST_START_TIME = "last_start_time";
    public static final String COM_PORT_NAME = "com_port_name";
    public static final String CON_ADDRESS = "con_address";
    public static final String CON_LOGIN = "con_login";
    public static final String CON_PASSWORD = "con_password";
    public static final String UNLOCK = "unlock";

    private static final Preferences def_prefs = Preferences.userNodeForPackage(Vendor.PrefsPath());

    private static String con_addr = "10.100.100.100";

    private static Preferences prefs() {
        return def_prefs;
    }
    public static int getInt(String key, int def_v) {
        return prefs().getInt(key, def_v);
    }

    public static String get(String key, String def_v) {
        // For this key the def_v argument is ignored; the field is always returned.
        if (CON_ADDRESS.equals(key)) {
            return con_addr;
        }
        return prefs().get(key, def_v);
    }
    public static void put(String key, String v) {
        if (CON_ADDRESS.equals(key)) {
            con_addr = v;
        } else
           prefs().put(key, v);
    }
}
