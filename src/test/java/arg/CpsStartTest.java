/*
 * Starts the program through Cps.start in each test and checks startup behaviour. Each chosen
 * model gets its own tree and channel count, New restores the defaults, help text follows focus,
 * and the About box opens. The main FXML views must also load with both language bundles.
 */
package arg;

import static arg.Cps.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gen.configurations.Document;
import gen.configurations.DocumentsStorage;
import gen.gui.AboutPaneController;
import gen.gui.PaneLoader;
import gen.gui.ReadPaneController;
import gen.gui.RestoreRadioPaneController;
import gen.gui.WriteKeysPaneController;
import gen.gui.WritePaneController;

import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import org.junit.jupiter.api.Test;

class CpsStartTest {

    @Test
    void eachModelChosenAtStartGetsItsOwnSettingsTree() throws Exception {
        // Each row pairs a chooser key with text the tree's root label must contain. For most
        // A-series rows only the model name prefix is checked.
        String[][] models = {
            {"start.dr50_choose_uhf", "(430-470)"}, {"start.dr50_choose_vhf", "(135-175)"},
            {"start.a73_choose_uhf", "A73(400-480)"}, {"start.a73_choose_vhf", "A73("},
            {"start.a74_choose_uhf", "A74("}, {"start.a74_choose_vhf", "A74("},
            {"start.a703_choose_uhf", "A703("}, {"start.a703_choose_vhf", "A703("}};
        for (String[] m : models) {
            Cps cps = Cps.start(m[0]);
            String root = fx(() -> cps.tree().getRoot().getValue());
            assertTrue(root.contains(m[1]), m[0] + " gave " + root);
            // The two DR50 models start with 8 channel documents, every other model with 16.
            assertEquals(m[0].startsWith("start.dr50") ? 8 : 16, cps.main.getConfiguration().getDocuments("chan_setts").size());
        }
    }

    @Test
    void newGivesAFreshDefaultConfiguration() throws Exception {
        Cps cps = Cps.start("start.a73_choose_uhf");
        DocumentsStorage c = cps.main.getConfiguration();
        // getDocuments returns a new set, so removing documents from the storage inside this loop
        // does not disturb the iteration.
        for (Document d : c.getDocuments("chan_setts"))
            c.removeDocument(d);
        fx(() -> {
            // newFile is given null as its event and must refill this same storage with the 16
            // default channels.
            cps.main.newFile(null);
            return null;
        });
        assertEquals(16, c.getDocuments("chan_setts").size());
    }

    @Test
    void aFocusedFieldShowsItsHelpAndAboutOpens() throws Exception {
        Cps cps = Cps.start("start.a73_choose_uhf");
        cps.open(cps.item(Cps.text("key.main_settings")));
        String help = fx(() -> {
            TextField name = (TextField) cps.tree().getScene().lookup("#station_name");
            // The help text is read in the same FX call, right after requestFocus, so focus must
            // update the help area at once.
            name.requestFocus();
            return ((TextArea) cps.tree().getScene().lookup("#helpTextArea")).getText();
        });
        assertEquals(Cps.text("help.radio_name"), help);

        fx(() -> {
            cps.main.aboutProgram(null);
            return null;
        });
        // The About window is recognised only by a Hyperlink node in any showing window.
        assertNotNull(Cps.waitFor(() -> Cps.find(javafx.scene.control.Hyperlink.class)));
    }

    @Test
    void theMainWindowAndItsDialogsLoadInBothLanguages() throws Exception {
        // Started so the JavaFX toolkit is running; the views below are loaded apart from the main
        // window.
        Cps.start("start.a73_choose_uhf");
        for (String lang : new String[] {"/lang_ru.properties", "/lang_en.properties"}) {
            ResourceBundle rb = new PropertyResourceBundle(getClass().getResourceAsStream(lang));
            // FXML views are loaded on the FX thread, each with the bundle of this pass.
            fx(() -> {
                assertNotNull(new PaneLoader<>("/cps/fxml/MainPane.fxml", rb).getController());
                assertInstanceOf(ReadPaneController.class, new PaneLoader<>("/cps/fxml/ReadPane.fxml", rb).getController());
                assertInstanceOf(WritePaneController.class, new PaneLoader<>("/cps/fxml/WritePane.fxml", rb).getController());
                assertInstanceOf(WriteKeysPaneController.class, new PaneLoader<>("/cps/fxml/WriteKeysPane.fxml", rb).getController());
                assertInstanceOf(RestoreRadioPaneController.class, new PaneLoader<>("/cps/fxml/RestoreRadioPane.fxml", rb).getController());
                assertNotNull(new PaneLoader<>("/cps/fxml/EmptyPane.fxml", rb).getView());
                // The About view comes from a different resource folder and must have an
                // AnchorPane as its root.
                PaneLoader<AboutPaneController> about = new PaneLoader<>("/dr_config/fxml/AboutPane.fxml", rb);
                assertInstanceOf(AnchorPane.class, about.getView());
                assertNotNull(about.getController());
                return null;
            });
        }
    }
}
