/*
 * Console logging helpers that prefix each message with the current epoch-millisecond time and a
 * tab. One static switch, set through ON, silences or enables every method at once.
 */
package belrivio;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PRINT {
    /**
     * Defaults to printing and is shared by every caller of this class.
     */
    private static boolean _ON = true;

    public static void ON(boolean on) {
        _ON = on;
    }

    /**
     * When enabled, a null argument throws NullPointerException from toString. String arguments
     * bind to the overload below instead, which prints null as text.
     */
    public static void LN(Object s) {
        if (_ON)
            System.out.println(System.currentTimeMillis()+"\t"+s.toString());
    }
    public static void LN(String s) {
        if (_ON)
            System.out.println(System.currentTimeMillis()+"\t"+s);
    }

    public static void P(Object s) {
        if (_ON)
            System.out.print(System.currentTimeMillis()+"\t"+s.toString());
    }
    public static void P(String s) {
        if (_ON)
            System.out.print(System.currentTimeMillis()+"\t"+s);
    }

    public static void F(String format, Object... args) {
        // The timestamp is joined into the format string itself, and no newline is added unless
        // the format has one.
        if (_ON)
            System.out.format(System.currentTimeMillis()+"\t"+format, args);
    }

    public static void EX(Throwable t) {
        if (!_ON)
            return;
        StringWriter errors = new StringWriter();
        // Captures the whole stack trace as text and logs it through LN, so it gets the same
        // timestamp prefix.
        t.printStackTrace(new PrintWriter(errors));
        LN(errors.toString());
    }
}
