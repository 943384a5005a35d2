/*
 * Uppercases typed text and accepts at most three hexadecimal digits, keeping the value within 0
 * to 4095; an empty field is accepted.
 */
package gen.gui.utils;

import javafx.scene.control.TextFormatter;

public class NACTextFormatter extends TextFormatter<String> {
    public NACTextFormatter() {
        super(c -> {
            // Runs before the check, so the new control text already holds the uppercased
            // characters.
            c.setText(c.getText().toUpperCase());

            String new_text = c.getControlNewText();
            if (new_text.isEmpty()) {
                return c;
            }
            // parseUnsignedInt accepts a leading plus, so it is rejected here; a minus makes the
            // parse throw.
            if (new_text.length() > 3 || new_text.startsWith("+")) {
                return null;
            }

            try {
                final int id = Integer.parseUnsignedInt(new_text, 16);
                if (id < 0 || id > 4095) {
                    return null;
                }
                return c;
            } catch (NumberFormatException nfe) {
            }

            return null;
        });
    }
}
