// Stand-in for the afinal library (not served by any registry): a column name and the value
// to store in it, as produced by SqlBuilder.getSaveKeyValueListByEntity.
package net.tsz.afinal.db.table;

public class KeyValue {
    private final String key;
    private final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** The value in a form SQLite can bind (Date as millis, boolean as 0/1, char as String). */
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
