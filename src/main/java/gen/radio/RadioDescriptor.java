package gen.radio;

import gen.configurations.DocumentsStorage;

/**
 * Описание модели радиостанции.
 */
public interface RadioDescriptor {

    /**
     * Приводит частоту (Гц) к сетке частот радиостанции.
     */
    @FunctionalInterface
    interface FrequencyChecker {
        double check(double hz);
    }

    int getFreqLow();

    int getFreqHigh();

    String getName();

    String getProtocolString();

    FrequencyChecker getFrequencyChecker();

    /**
     * Заполняет хранилище конфигурацией модели по умолчанию.
     */
    void newConfiguration(DocumentsStorage c);
}
