package gen.gui;

import gen.configurations.DocumentsStorage;
import gen.gui.mainmenu.MainMenuHandler;

import java.util.Observer;

import javafx.scene.control.MenuBar;
import javafx.stage.Stage;

public interface PanesManager extends Observer {


    /**
     * Elements initialization method
     */
    void load();

    /**
     * Sets a link to the storage of configuration documents connected to tables in GUI
     *
     * @param conf Set of configuration documents
     */
    void setConfiguration(DocumentsStorage conf);

    MainMenuHandler getPrefsMainMenuHandler();

    void setMenuBar(MenuBar menu);

    void setStage(Stage m_stage);
}
