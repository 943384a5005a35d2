/*
 * Shows help in one shared TextArea: addHelp makes a node load its text from RBundle each time it
 * gains focus. setText does nothing until setHelpArea is called.
 */
package gen.radio;

import gen.RBundle;

import javafx.scene.Node;
import javafx.scene.control.TextArea;

/**
 * Область подсказки: показывает текст подсказки элемента, получившего фокус.
 */
public class HelpDisplay {
    private static TextArea helpArea = null;

    public static void setHelpArea(TextArea area) {
        helpArea = area;
    }

    /**
     * The key is looked up on each focus gain, so RBundle must be set by then; losing focus leaves
     * the text as it is.
     */
    public static void addHelp(Node node, String key) {
        node.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                setText(RBundle.get().getString(key));
            }
        });
    }

    public static void setText(String text) {
        if (null != helpArea) {
            helpArea.setText(text);
        }
    }
}
