/*
 * Text formatter that accepts an edit only when the resulting text is empty or a whole number from
 * 0 to a caller-given maximum; returning null from the filter rejects the change.
 */
package gen.gui.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;

import javafx.scene.control.TextFormatter;

public class ValueLimitTextFormatter extends TextFormatter<String> {
    private static final NumberFormat format = new DecimalFormat("#");
    private static final int limit = 10;

    public ValueLimitTextFormatter(final int max_value) {
        super(c -> {
            String new_text = c.getControlNewText();
            if (new_text.isEmpty()) {
                return c;
            }

            ParsePosition parsePosition = new ParsePosition(0);
            Object object = format.parse(new_text, parsePosition);

            // The parse must consume the whole text, so "12a" stops at index 2 of 3 and is
            // rejected.
            if (object == null || parsePosition.getIndex() < new_text.length()) {
                return null;
            } else {
                if (new_text.length() > limit) {
                    return null;
                }
                // Integer.parseInt catches text that DecimalFormat allows but an int cannot hold:
                // "9999999999" passes the 10-character limit yet overflows, throws, and falls
                // through to null.
                try {
                    final int id = Integer.parseInt(new_text);
                    if (id < 0 || id > max_value) {
                        return null;
                    }
                    return c;
                } catch (NumberFormatException nfe) {
                }

                return null;
            }
        });
    }
}
