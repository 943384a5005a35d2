package gen.configurations;

import java.io.Serializable;

/**
 * Документ конфигурации: тип и строковые значения по ключам.
 */
public interface Document extends Serializable {

    String getType();

    void setType(String type);

    String getValue(String key);

    void setValue(String key, String value);

    void setValue(String key, int value);

    /**
     * @return значение ключа как число; def, если ключа нет или значение не число
     */
    int getValueInt(String key, int def);

    /**
     * @return значение ключа; def, если ключа нет
     */
    String getValueString(String key, String def);

    /**
     * Перенимает все значения другого документа.
     */
    void copy(Document other);

    /**
     * @return true, если документ удалён из хранилища или хранилище очищено
     */
    boolean isInvalid();
}
