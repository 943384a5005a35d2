/*
 * Holds the descriptor of the selected radio model; null until setDescriptor is called.
 */
package gen.radio;

/**
 * Выбранная модель радиостанции.
 */
public class Radio {
    private static RadioDescriptor descriptor = null;

    public static RadioDescriptor getDescriptor() {
        return descriptor;
    }

    public static void setDescriptor(RadioDescriptor d) {
        descriptor = d;
    }
}
