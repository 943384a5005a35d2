/*
 * Stores a configuration document as a map of strings, plus a type. Because equals and hashCode
 * are based on identity, a document stays findable in hash sets while its values change. The
 * storage sets the transient invalid flag when the document is saved, removed or cleared.
 */
package gen.configurations;

import java.util.HashMap;

/**
 * Документ конфигурации на HashMap.
 * Документы меняются, находясь в хранилище, поэтому hashCode и equals
 * не зависят от значений.
 */
public class DocumentHashMap extends HashMap<String, String> implements Document {

    private static final long serialVersionUID = 562242350L;

    private String type;

    // выставляется хранилищем при удалении документа или очистке
    transient boolean invalid = false;

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getValue(String key) {
        return get(key);
    }

    @Override
    public void setValue(String key, String value) {
        put(key, value);
    }

    @Override
    public void setValue(String key, int value) {
        put(key, Integer.toString(value));
    }

    @Override
    public int getValueInt(String key, int def) {
        // Integer.parseInt(null) also throws NumberFormatException, so a missing key gives def
        // too; for example, getValueInt("bank", -1) on a document without bank returns -1.
        try {
            return Integer.parseInt(get(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public String getValueString(String key, String def) {
        String v = get(key);
        return (null != v) ? v : def;
    }

    @Override
    public void copy(Document other) {
        // Only a DocumentHashMap source is copied: its entries overwrite the same keys, other keys
        // stay, and the type is not copied.
        if (other instanceof DocumentHashMap) {
            putAll((DocumentHashMap) other);
        }
    }

    @Override
    public boolean isInvalid() {
        return invalid;
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
