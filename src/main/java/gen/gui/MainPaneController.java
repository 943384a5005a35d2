/*
 * Drives the main window: its menu callbacks hand the shared configuration storage and resource
 * bundle to menu handler objects and open modal read and write dialogs. initialize must run first,
 * because it wires the center panel, settings tree and help area into the GUI helpers, builds the
 * panes manager and publishes this instance. setStage and setConfiguration then pass the window
 * and the loaded documents on to that panes manager.
 */
package gen.gui;

import gen.configurations.DocumentsStorage;
import gen.gui.mainmenu.AboutMenuHandler;
import gen.gui.mainmenu.ExitMenuHandler;
import gen.gui.mainmenu.MainMenuHandler;
import gen.gui.mainmenu.NewMenuHandler;
import gen.gui.mainmenu.OpenMenuHandler;
import gen.gui.mainmenu.SaveAsMenuHandler;
import gen.radio.HelpDisplay;
import gen.radio.Radio;
import gen.radio.RadioGUI;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Class defines main pane with menu.
 *
 */

public class MainPaneController implements Initializable {

    /**
     * Set only at the end of initialize, so get() returns null until the main view has been
     * loaded.
     */
    private static MainPaneController instance = null;

    public static MainPaneController get() {
        return instance;
    }

    private final String savePath = null;
    private ResourceBundle rb;
    private Stage m_stage = null;
    private PanesManager panesManager = null;

    /// Stored configuration documents
    private DocumentsStorage storage = null;

    // Interface elements
    @FXML
    private TreeView<String> settings_tree;
    @FXML
    private ScrollPane center_panel;
    @FXML
    private MenuBar menuBar;
    @SuppressWarnings("unused")
    @FXML
    private Menu fileMenu;
    @FXML
    private TextArea helpTextArea;

    // Menu items callbacks

    @FXML
    public void newFile(ActionEvent event) {
        MainMenuHandler h = new NewMenuHandler(storage, rb);
        // The handler works on the same storage object; re-applying it on success makes the panes
        // manager refresh its view of the documents.
        if (h.handle(event, m_stage)) {
            setConfiguration(storage);
        }
    }

    @FXML
    public void openFile(ActionEvent event) {
        try {
            MainMenuHandler h = new OpenMenuHandler(storage, rb);
            if (h.handle(event, m_stage)) {
                setConfiguration(storage);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(rb.getString("progress.error"));
            alert.setHeaderText(rb.getString("progress.error_msg"));
            alert.setContentText(ex.toString());
            alert.initStyle(StageStyle.DECORATED);
            alert.show();
        }
    }


    @FXML
    public void saveFile(ActionEvent event) {
        // Save and Save As behave alike, both going through the save-as handler.
        MainMenuHandler h = new SaveAsMenuHandler(storage, rb);
        h.handle(event, m_stage);
    }


    @FXML
    public void saveAsFile(ActionEvent event) {
        MainMenuHandler hndlr = new SaveAsMenuHandler(storage, rb);
        hndlr.handle(event, m_stage);
    }


    @FXML
    public void prefsFile(ActionEvent event) {
        MainMenuHandler hndlr = panesManager.getPrefsMainMenuHandler();
        hndlr.handle(event, m_stage);
    }


    @FXML
    public void quitFile(ActionEvent event) {
        MainMenuHandler hndlr = new ExitMenuHandler();
        hndlr.handle(event, m_stage);
    }


    // Radio actions handlers

    @FXML
    public void readAction(ActionEvent event) {
        // The read pane also gets a reference back to this controller, which the write pane does
        // not.
        PaneLoader<ReadPaneController> plRead = new PaneLoader<>("/cps/fxml/ReadPane.fxml", rb);
        Scene scene = new Scene((Parent) plRead.getView());
        var rpc = plRead.getController();
        Stage st = new Stage();
        rpc.setConfiguration(storage);
        rpc.setMainPaneController(this);
        st.initOwner(m_stage);
        // Application-modal ownership blocks input to the main window until the dialog closes.
        st.initModality(Modality.APPLICATION_MODAL);
        st.centerOnScreen();
        st.setResizable(false);
        // Closing the window stops the pane's controller.
        st.setOnCloseRequest(e -> rpc.stop());
        // Styles are copied from the main scene, so m_stage must already be set through setStage.
        scene.getStylesheets().addAll(m_stage.getScene().getStylesheets());
        rpc.setStyleSheets(m_stage.getScene().getStylesheets());
        st.setScene(scene);
        st.show();
    }

    @FXML
    public void writeAction(ActionEvent event) {
        PaneLoader<WritePaneController> plWrite = new PaneLoader<>("/cps/fxml/WritePane.fxml", rb);
        Scene scene = new Scene((Parent) plWrite.getView());
        var wpc = plWrite.getController();
        Stage st = new Stage();
        wpc.setConfiguration(storage);
        st.initOwner(m_stage);
        st.initModality(Modality.APPLICATION_MODAL);
        st.centerOnScreen();
        st.setResizable(false);
        st.setOnCloseRequest(e -> wpc.stop());
        scene.getStylesheets().addAll(m_stage.getScene().getStylesheets());
        wpc.setStyleSheets(m_stage.getScene().getStylesheets());
        st.setScene(scene);
        st.show();
    }

    // Help menu

    public void aboutProgram(ActionEvent event) {
        MainMenuHandler hndlr = new AboutMenuHandler(rb);
        hndlr.handle(event, m_stage);
    }


    // Overridden methods

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.rb = rb;
        String os = System.getProperty("os.name");
        // On macOS the menu bar moves into the system menu bar.
        if (os != null && os.startsWith("Mac")) {
            menuBar.useSystemMenuBarProperty().set(true);
        }
        RadioGUI.setCenterPanel(center_panel);
        RadioGUI.setResourceBundle(rb);
        RadioGUI.setSettingsTree(settings_tree);
        // The panes manager is created here, so setStage, setConfiguration and prefsFile all
        // depend on initialize having run.
        panesManager = RadioGUI.loadPanesManager(Radio.getDescriptor());
        panesManager.setMenuBar(menuBar);
        center_panel.setFitToHeight(true);
        center_panel.setFitToWidth(true);
        HelpDisplay.setHelpArea(helpTextArea);
        instance = this;
    }

    public void setStage(Stage stage) {
        m_stage = stage;
        panesManager.setStage(m_stage);
    }

    /**
     * A null configuration is stored but not passed to the panes manager, which keeps showing the
     * previous documents.
     */
    public void setConfiguration(DocumentsStorage conf) {
        storage = conf;
        if (null != storage) {
            panesManager.setConfiguration(storage);
        }
    }

    public DocumentsStorage getConfiguration() {
        return storage;
    }
}
