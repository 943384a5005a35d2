package arg;

public class Launcher {
    public static void main(String[] args) {  // just a shell around Main
        Main.main(args);
    }
}
