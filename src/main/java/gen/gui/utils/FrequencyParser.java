package gen.gui.utils;

import java.text.DecimalFormat;

/**
 * Parses frequency strings such as "145,5 мгц" or "145.5m+600k". A comma counts as a decimal
 * point, and suffix case is ignored.
 */
public class FrequencyParser {
    public static final int HZ = 1;
    public static final int KHZ = 1000;
    public static final int MHZ = 1000000;

    public static final String[] SUFFIX_MHz = {"МГц", "мгц", "mhz", "m", "м"};
    public static final String[] SUFFIX_KHz = {"КГц", "кгц", "khz", "k", "к"};

    /**
     * Gets the format of the frequency from suffix.
     *
     * @param freq Frequency String
     * @return Format of frequency ({@link #HZ}, {@link #KHZ} or {@link #MHZ}).
     */
    public static int getFormat(String freq) {
        // Returns HZ when no suffix is found. Each matched suffix is removed, so a shorter alias
        // inside it ("m" in "mhz") cannot match again. Two different units, as in "mk", throw.
        int mult = 1;
        freq = freq.replace(",", ".").toLowerCase();

        for (String s : SUFFIX_MHz) {
            if (freq.contains(s)) {
                if (mult != 1) {
                    throw new IllegalArgumentException("Suffix parsing error.");
                }
                mult = MHZ;
                freq = freq.replace(s, "");
            }
        }

        for (String s : SUFFIX_KHz) {
            if (freq.contains(s)) {
                if (mult != 1) {
                    throw new IllegalArgumentException("Suffix parsing error.");
                }
                mult = KHZ;
                freq = freq.replace(s, "");
            }
        }

        return mult;
    }

    /**
     * Converts a frequency to the desired format.
     *
     * @param format Frequency format.
     * @param hz     Frequency in Hertz.
     * @return Frequency in the desired format.
     */
    public static String hzToFormat(int format, int hz) {
        // An unknown format yields an empty string. Output is zero-padded: 145500000 Hz gives
        // "145500.000" in KHZ and "145.500000" in MHZ, using the default locale's decimal
        // separator.
        StringBuilder b = new StringBuilder();
        double hzD = hz;
        hzD /= format;

        if (format == HZ) {
            DecimalFormat df = new DecimalFormat("000000000");
            b.append(df.format(hzD));
        } else if (format == KHZ) {
            DecimalFormat df = new DecimalFormat("000000.000");
            b.append(df.format(hzD));
        } else if (format == MHZ) {
            DecimalFormat df = new DecimalFormat("000.000000");
            b.append(df.format(hzD));
        }
        return b.toString();
    }

    /**
     * A "-" with nothing before it is a sign, not an offset, so "-600k" yields null. This lets a
     * negative offset be parsed on its own.
     */
    private static String getOffset(String freq) {
        if (freq.contains("+")) {
            String[] parts = freq.split("\\+");
            if (parts.length == 2) {
                return parts[1];
            }
        } else if (freq.contains("-")) {
            String[] parts = freq.split("-");
            if (parts.length == 2 && !parts[0].isEmpty()) {
                return "-" + parts[1].replaceAll(" ", "");
            }
        }
        return null;
    }

    private static String removeOffset(String freq) {
        if (freq.contains("+")) {
            String[] parts = freq.split("\\+");
            if (parts.length == 2) {
                return parts[0];
            }
        } else if (freq.contains("-")) {
            String[] parts = freq.split("-");
            if (parts.length == 2) {
                return parts[0];
            }
        }

        return freq;
    }

    /**
     * The offset goes through the range check, so bare digits are scaled by 10 until they reach
     * 12500. For example, "5" becomes 50000 Hz.
     */
    private static double calcOffset(final String freq) {
        final String offset = getOffset(freq);
        if (offset != null) {
            return toHz(offset, 12500, 10_000_000);
        }
        return 0;
    }

    /**
     * Converts a frequency to Hertz.
     *
     * @param freq Frequency String.
     * @return Frequency in Hertz.
     */
    public static double toHz(String freq) {
        try {
            freq = freq.replace(",", ".");
            freq = freq.toLowerCase();

            // The offset must be read before removeOffset strips it. For example, "145.5m+600k"
            // gives 145500000 + 600000 = 146100000 Hz.
            final double off = calcOffset(freq);
            if (getOffset(freq) != null) {
                freq = removeOffset(freq);
            }

            int mult = 1;

            for (String s : SUFFIX_MHz) {
                if (freq.contains(s)) {
                    if (mult != 1) {
                        throw new IllegalArgumentException("Suffix parsing error.");
                    }
                    mult = MHZ;
                    freq = freq.replace(s, "");
                }
            }

            for (String s : SUFFIX_KHz) {
                if (freq.contains(s)) {
                    if (mult != 1) {
                        throw new IllegalArgumentException("Suffix parsing error.");
                    }
                    mult = KHZ;
                    freq = freq.replace(s, "");
                }
            }

            // A NumberFormatException thrown here is an IllegalArgumentException, so it is
            // rethrown below with the generic message.
            double value = Double.parseDouble(freq);
            value *= mult;
            value += off;

            return value;
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Parsing error, incorrect frequency.");
        }
    }

    /**
     * Converts a frequency to Hertz with a check, that it fits within a certain range.
     *
     * @param freq Frequency String.
     * @return Frequency in Hertz.
     */
    public static double toHz(String freq, double low, double high) {
        // The range applies to the magnitude. Values below low are multiplied by 10 until they
        // reach it, so "145.5" with low 100000000 becomes 145500000. The sign is restored
        // afterwards.
        double result = toHz(freq);

        double temp = Math.abs(result);

        // Zero could never be scaled up to a positive low, so it is rejected first.
        if (result == 0) {
            throw new IllegalArgumentException("0");
        }

        while (temp < low) {
            temp *= 10;

            if (temp > high) {
                throw new IllegalArgumentException("Range error.");
            }
        }

        if (temp > high) {
            throw new IllegalArgumentException("Range error.");
        }

        if (result < 0) {
            temp *= -1;
        }

        return temp;
    }

    /**
     * Converts a frequency to Hertz with a check, that it fits within a certain range and its divisible by step.
     *
     * @param freq Frequency String.
     * @return Frequency in Hertz.
     */
    public static double toHz(String freq, double low, double high, double step) {
        // The value is rounded to whole hertz first, so floating-point residue from parsing does
        // not fail the step test. With step 12500, 145512500 passes.
        double hz = Math.round(toHz(freq, low, high));

        if (hz % step != 0) {
            throw new IllegalArgumentException("Step error.");
        }

        return hz;
    }

}
