/*
 * Lets a field hold only a prefix of a colon-separated MAC address: up to six groups of at most
 * two hex digits each, so partial input such as "0A:1" survives while typing.
 */
package gen.gui.utils;

import javafx.scene.control.TextFormatter;

public class MACAddressTextFormatter extends TextFormatter<String> {

    private static final String regex = makePartialMACRegex();

    private static String makePartialMACRegex() {
        String partialBlock = "([0-9A-Fa-f]{0,2})";
        String subsequentPartialBlock = "(\\:" + partialBlock + ")";
        // Every group may be empty, so empty text and a trailing colon both match.
        String macAddress = partialBlock + "?" + subsequentPartialBlock + "{0,5}";
        return "^" + macAddress;
    }

    public MACAddressTextFormatter() {

        super(c -> {
            String text = c.getControlNewText();
            if (text.matches(regex)) {
                return c ;
            } else {
                return null ;
            }
        });

    }

}
