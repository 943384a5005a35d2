/*
 * Holds the program's single ResourceBundle; get returns null until set is called.
 */
package gen;

import java.util.ResourceBundle;

/**
 * ResourceBundle программы.
 */
public class RBundle {
    private static ResourceBundle rb = null;

    public static ResourceBundle get() {
        return rb;
    }

    public static void set(ResourceBundle bundle) {
        rb = bundle;
    }
}
