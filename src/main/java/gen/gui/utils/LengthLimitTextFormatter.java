/*
 * Rejects any edit whose result is longer than max_lenght; returning null from the filter discards
 * the change, so with a limit of 4 a fifth character is dropped.
 */
package gen.gui.utils;

import javafx.scene.control.TextFormatter;

/**
 * Limits the length of the entered text.
 */
public class LengthLimitTextFormatter extends TextFormatter<String> {
    public LengthLimitTextFormatter(int max_lenght) {
        super(c -> {
            if (c.getControlNewText().length() > max_lenght) {
                return null;
            }
            return c;
        });
    }
}
