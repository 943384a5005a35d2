/*
 * Limits entry to whole numbers from 0 to 16777215 (0xFFFFFF).
 */
package gen.gui.utils;

public class DmrIdTextFormatter extends ValueLimitTextFormatter {

    public static final int DMR_MAX_ID = 0xFFFFFF;

    public DmrIdTextFormatter() {
        super(DMR_MAX_ID);
    }

}
