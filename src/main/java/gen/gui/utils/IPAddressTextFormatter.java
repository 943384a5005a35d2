/*
 * Rejects any edit after which the field's text could no longer grow into a dotted IPv4 address,
 * by returning null for that change.
 */
package gen.gui.utils;

import javafx.scene.control.TextFormatter;

public class IPAddressTextFormatter extends TextFormatter<String> {

    private static final String regex = makePartialIPRegex();

    private static String makePartialIPRegex() {
        // Each block may be empty, so "10.." passes, but "256" or a fifth block fails the whole
        // match.
        String partialBlock = "(([01]?[0-9]{0,2})|(2[0-4][0-9])|(25[0-5]))";
        String subsequentPartialBlock = "(\\." + partialBlock + ")";
        String ipAddress = partialBlock + "?" + subsequentPartialBlock + "{0,3}";
        return "^" + ipAddress;
    }

    public IPAddressTextFormatter() {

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
