/*
 * Holds the running JavaFX Application; null until setApp is called.
 */
package gen.radio;

import javafx.application.Application;

/**
 * Запущенное приложение.
 */
public class AppInstance {
    private static Application app = null;

    public static Application getApp() {
        return app;
    }

    public static void setApp(Application a) {
        app = a;
    }
}
