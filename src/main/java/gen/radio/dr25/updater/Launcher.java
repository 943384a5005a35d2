/*
 * Entry point that passes the command-line arguments unchanged to Main.main.
 */
package gen.radio.dr25.updater;

public class Launcher {
    public static void main(String[] args) {
        Main.main(args);
    }
}
