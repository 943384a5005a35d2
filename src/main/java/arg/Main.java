/*
 * Starts the JavaFX configuration program for a set of radio models. The static main method first
 * does process-wide setup: vendor and preferences path, the "ARG" protocol factory, resource URL
 * getters, the pane manager loader, and the language bundle chosen from preferences. It then calls
 * launch, which leads to start. In start, the user picks a radio model, which sets the global
 * descriptor. The main pane is then loaded and given a freshly created configuration storage, and
 * the window is themed and shown. The static rb and plMain fields hold state shared with other
 * code; plMain exists only once start has assigned it.
 */
package arg;

import arg.protocols.A73Protocol;
import arg.radio.a703.A703UHFRadioDescriptor;
import arg.radio.a703.A703VHFRadioDescriptor;
import arg.radio.a73.A73UHFRadioDescriptor;
import arg.radio.a73.A73VHFRadioDescriptor;
import arg.radio.a74.A74UHFRadioDescriptor;
import arg.radio.a74.A74VHFRadioDescriptor;
import arg.radio.dr50.DR50P23RadioDescriptor;
import arg.radio.dr50.DR50P45RadioDescriptor;

import gen.RBundle;
import gen.Vendor;
import gen.configurations.DocumentsStorage;
import gen.configurations.DocumentsStorageLinkedHashSet;
import gen.gui.MainPaneController;
import gen.gui.PaneLoader;
import gen.gui.mainmenu.AboutMenuHandler;
import gen.gui.mainmenu.MainMenuHandler;
import gen.gui.mainmenu.NewMenuHandler;
import gen.gui.utils.RadioGUIUtils;
import gen.prefs.App;
import gen.radio.AppInstance;
import gen.radio.Radio;
import gen.radio.RadioGUI;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import belrivio.PRINT;

import protocols.ProtocolsFactory;

public class Main extends Application {
    // ResourceBundle
    public static ResourceBundle rb;
    // основноя панель - контейнер для панелей визульных настроек текущего режима
    static PaneLoader<MainPaneController> plMain;
    
    /**
     * Runs after main has called launch and before start, and reports the BEFORE_START state to
     * any preloader.
     */
    @Override
    public void init() {
        // выставляем внутреннее состояние для Preloader
        notifyPreloader(new Preloader.StateChangeNotification(
            Preloader.StateChangeNotification.Type.BEFORE_START));
    }
    
    public static MainPaneController getMainPaneController() {
        // Callers that reach this before start has created the main pane get an
        // IllegalStateException instead of a null controller.
        if (null == Main.plMain)
            throw new IllegalStateException("MainPaneController not loaded!");
        return Main.plMain.getController();
    }

    // стили оформления приложения
    public static URL getCssUrl() {
        // An unset preference defaults to "0", which selects the flat stylesheet; any other stored
        // value selects the night one.
        String theme = App.get("theme", "0");
        if ("0".equals(theme))
            return Main.class.getResource("/dr_config/css/application_flat.css");
        else
            return Main.class.getResource("/dr_config/css/application_night.css");
    }
    private void applyTheme(Parent p) {
        // requireNonNull makes a missing stylesheet fail at once with a NullPointerException
        // rather than adding a null URL.
        p.getStylesheets().add(Objects.requireNonNull(getCssUrl()).toExternalForm());
    }
    private void applyTheme(Scene s) {
        s.getStylesheets().add(Objects.requireNonNull(getCssUrl()).toExternalForm());
    }

    // диалог выбора модели радиостанции
    private void chooseRadioDialog(ResourceBundle rb) {
        // Entries come from the resource bundle, so the matching below compares against the same
        // localized strings; the first entry is both the preselected choice and the fallback.
        final String[] arrayData = {
            rb.getString("start.dr50_choose_uhf"),
            rb.getString("start.dr50_choose_vhf"),
            rb.getString("start.a73_choose_uhf"),
            rb.getString("start.a73_choose_vhf"),
            rb.getString("start.a74_choose_uhf"),
            rb.getString("start.a74_choose_vhf"),
            rb.getString("start.a703_choose_uhf"),
            rb.getString("start.a703_choose_vhf") };
        List<String> dialogData = Arrays.asList(arrayData);
        // Создание диалога
        Dialog<String> dialog = new ChoiceDialog<>(dialogData.get(0), dialogData);
        dialog.setTitle(rb.getString("start.radio_choose_title"));
        dialog.setHeaderText(rb.getString("start.radio_choose_header"));
        // применяем стили приложения
        DialogPane dialogPane = dialog.getDialogPane();
        applyTheme(dialogPane);
        // Отображение диалога и ожидание ответа от пользователя
        Optional<String> result = dialog.showAndWait();
        // Обработка ответа от пользователя
        String selected = arrayData[0];
        if (result.isPresent())
            selected = result.get();
        // Branch order differs from the list order; if two localized labels had identical text,
        // the earlier branch here would win.
        if (selected.contentEquals(rb.getString("start.dr50_choose_uhf")))
            Radio.setDescriptor(new DR50P45RadioDescriptor());
        else if (selected.contentEquals(rb.getString("start.dr50_choose_vhf")))
            Radio.setDescriptor(new DR50P23RadioDescriptor());
        else if (selected.contentEquals(rb.getString("start.a73_choose_uhf")))
            Radio.setDescriptor(new A73UHFRadioDescriptor());
        else if (selected.contentEquals(rb.getString("start.a74_choose_uhf")))
            Radio.setDescriptor(new A74UHFRadioDescriptor());
        else if (selected.contentEquals(rb.getString("start.a74_choose_vhf")))
            Radio.setDescriptor(new A74VHFRadioDescriptor());
        else if (selected.contentEquals(rb.getString("start.a73_choose_vhf")))
            Radio.setDescriptor(new A73VHFRadioDescriptor());
        else if (selected.contentEquals(rb.getString("start.a703_choose_uhf")))
            Radio.setDescriptor(new A703UHFRadioDescriptor());
        else if (selected.contentEquals(rb.getString("start.a703_choose_vhf")))
            Radio.setDescriptor(new A703VHFRadioDescriptor());
        else
            Radio.setDescriptor(new DR50P45RadioDescriptor());
    }
    
    @Override
    public void start(Stage primaryStage) {
        // запоминаем созданное приложение в AppInstance
        AppInstance.setApp(this);
        try {
            String osName = System.getProperty("os.name").toLowerCase();
            if (osName.contains("mac")) {
                System.setProperty("apple.laf.useScreenMenuBar", "true");
                System.setProperty("com.apple.mrj.application.apple.menu.about.name", "DR-CONFIG");
            }
            // This is the same bundle that main loaded and registered, fetched through the
            // registry instead of the static field.
            ResourceBundle rb = RBundle.get();
            // диалог выбора модели радиостанции
            chooseRadioDialog(rb);
            // показываем главное окно
            plMain = new PaneLoader<>("/cps/fxml/MainPane.fxml", rb);
            RadioGUIUtils.setResourceBundle(rb);
            // The new document storage is filled by the new-configuration handler and then shared
            // with the main pane controller, so both work on one instance.
            DocumentsStorage c = new DocumentsStorageLinkedHashSet();
            // создание нового документа-конфигурации
            MainMenuHandler mh = new NewMenuHandler(c, rb);
            // The handler is called with a null event, and it runs after the radio model has been
            // chosen.
            mh.handle(null, primaryStage);
            // регистрация главной панели
            plMain.getController().setConfiguration(c);
            plMain.getController().setStage(primaryStage);
            Scene scene = new Scene((Parent)plMain.getView());
            applyTheme(scene); // применяем стили
            // панельку в сцену главного окна и окно на экран
            primaryStage.setScene(scene);
            // Closing the window exits both the FX platform and the JVM with status 0, so no other
            // window keeps the process alive.
            primaryStage.setOnCloseRequest(e -> {
                Platform.exit(); // emergency exit
                System.exit(0); // emergency exit
            });
            // присваиваем иконку
            final URL logoURL = Objects.requireNonNull(Main.class.getResource("/argut_logo.png"));
            primaryStage.getIcons().add(new Image(logoURL.toExternalForm()));
            primaryStage.show();
        } catch(Exception e) {
            // Any failure during setup prints its stack trace and ends the FX platform, since the
            // program cannot run without the main window.
            e.printStackTrace();
            Platform.exit(); // без главного окна программе нечего делать
        }
    }

    public static void main(String[] args) {
        // All of this static setup runs before launch, so it is in place before init and start
        // execute.
        Vendor.setV("V_ARG");
        Vendor.setPrefsPath(arg.prefs.App.class);
        // ProtocolsFactory
        ProtocolsFactory.registerProtocol("ARG", A73Protocol::new);
        // позаботимся о Menu About
        AboutMenuHandler.setRootURLGetter(() -> Main.class.getResource("/dr_config/fxml/AboutPane.fxml"));
        // define URL getter for new default titled filenames
        NewMenuHandler.setNewConfigURLGetter(p -> Main.class.getResource("/dr_config/defs/" + p));
        // define loader for main center pane
        RadioGUI.setPanesManagerLoader(new PaneManagerLoader());
        // загружаем ресурс
        final String RDXlang = "1".equals(App.get("lang", "0")) ? "_en" : "_ru";
        final String rdxPath = "/lang" + RDXlang + ".properties";
        // getResourceAsStream returns null for a missing file; requireNonNull turns that into a
        // NullPointerException, which is caught with I/O errors and rethrown, so launch is never
        // reached.
        try (InputStream is = Main.class.getResourceAsStream(rdxPath)) {
            rb = new PropertyResourceBundle(Objects.requireNonNull(is));
            RBundle.set(rb); // register singleton
        } catch (IOException | NullPointerException e) {
            PRINT.LN("Can't load bundle " + rdxPath);
            throw new RuntimeException(e);
        }
        // запуск
        PRINT.ON(false);
        // Blocks until the FX application exits.
        launch(args);
    }

}
