/*
 * Restricts a text control to hexadecimal input of at most the given length; each edit is checked
 * on the text it would produce and vetoed by returning null, while clearing the field is always
 * allowed.
 */
package gen.gui.utils;

import javafx.scene.control.TextFormatter;

/**
 * Limits the length of the entered text.
 */
public class HEXLengthLimitTextFormatter extends TextFormatter<String> {
    public HEXLengthLimitTextFormatter(int max_lenght) {
        super(c -> {
            String new_text = c.getControlNewText();
            if (new_text.isEmpty()) {
                return c;
            }
            // BigInteger accepts a leading sign, so signs are rejected before parsing.
            if (new_text.length() > max_lenght || new_text.startsWith("-") || new_text.startsWith("+")) {
                return null;
            }

            try {
                //noinspection ResultOfMethodCallIgnored
                new java.math.BigInteger(new_text, 16);
                return c;
            } catch (NumberFormatException nfe) {
            }

            return null;
        });
    }
}
