/*
 * Holds the message keys for error codes and turns them into text from the errors_ru resource
 * bundle. getMsg falls back to returning the key itself when the bundle is absent or lacks the
 * key, so callers always get something printable for a non-null code.
 */
package belrivio;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ERRORS {
    public static final String INTERRUPTED = "err_code.000";
    public static final String CON_TIMEOUT = "err_code.101";
    public static final String INCORRECT_ANSWER = "err_code.102";
    public static final String RADIO_SYNC_ERROR = "err_code.103";
    public static final String INCORRECT_MODEL = "err_code.104";
    public static final String PORT_OPEN_ERROR = "err_code.105";
    public static final String NOT_DMR_RADIO = "err_code.1001";
    public static final String NOT_APCO_RADIO = "err_code.1002";
    public static final String NOT_DPMR_RADIO = "err_code.1003";
    public static final String INCORRECT_BAND = "err_code.1004";
    public static final String PASSWORD_INCORRECT = "err_code.2001";

    public static final String DR25_UPDATE_ERROR = "err_code.1005";
    public static final String DR25_UPDATE_TIMEOUT = "err_code.1006";

    public static final String FEATURE_NOT_SUPPORTED = "err_code.1007";

    /**
     * Set once in the static block; when null, every getMsg call returns its argument unchanged.
     */
    private static final ResourceBundle rb;

// Get resource bundle "errors_ru"; null if it can't be loaded.
    static {
        ResourceBundle r;
        try {
            r = ResourceBundle.getBundle("errors_ru");
        } catch (Exception ex) {
            r = null;
        }
        rb = r;
    }

    public static String getMsg(String code) {
        if (rb == null) {
            return code;
        }
        // Checked after the bundle test, so with no bundle a null code is still returned as null
        // through the first branch.
        if (code == null) {
            return null;
        }
        // Raw socket text such as the "connect timed out" message is mapped to CON_TIMEOUT so it
        // gets the same localized text as a read timeout.
        if (code.contentEquals("connect timed out")) {
            code = CON_TIMEOUT;
        }
        try {
            return rb.getString(code);
        } catch (MissingResourceException e) {
        }
        return code;
    }
}
