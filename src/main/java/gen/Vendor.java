package gen;

/**
 * Производитель: его идентификатор и класс, пакет которого задаёт узел Preferences программы.
 */
public class Vendor {
    private static String v = null;
    private static Class<?> prefsPath = null;

    public static String V() {
        return v;
    }

    public static void setV(String vendor) {
        v = vendor;
    }

    public static Class<?> PrefsPath() {
        return prefsPath;
    }

    public static void setPrefsPath(Class<?> c) {
        prefsPath = c;
    }
}
