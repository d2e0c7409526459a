// Stand-in for the afinal library (not served by any registry): how an entity class maps to an
// SQLite table. Shared by FinalDb and SqlBuilder so both always agree on the layout.
package net.tsz.afinal.db.table;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Table name = class name with '.' replaced by '_'. Columns = every non-static, non-transient
 * field of a simple type (String, char, numbers, boolean, Date), superclass fields first, in
 * declaration order. The primary key is the field named "id" (else "_id"); an integral id is
 * INTEGER PRIMARY KEY AUTOINCREMENT, any other id is TEXT PRIMARY KEY.
 */
public final class TableInfo {
    private static final Map<Class<?>, TableInfo> CACHE = new HashMap<Class<?>, TableInfo>();

    private final String tableName;
    private final Field idField;
    private final boolean autoIncrement;
    private final List<Field> columns;

    private TableInfo(Class<?> clazz) {
        tableName = clazz.getName().replace('.', '_');
        Map<String, Field> fields = new LinkedHashMap<String, Field>();
        List<Class<?>> chain = new ArrayList<Class<?>>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || !isSimpleType(f.getType())) {
                    continue;
                }
                f.setAccessible(true);
                fields.remove(f.getName()); // a subclass field hides the superclass one
                fields.put(f.getName(), f);
            }
        }
        Field id = fields.remove("id");
        if (id == null) {
            id = fields.remove("_id");
        }
        idField = id;
        autoIncrement = id != null && isIntegral(id.getType());
        columns = Collections.unmodifiableList(new ArrayList<Field>(fields.values()));
        if (idField == null && columns.isEmpty()) {
            throw new IllegalArgumentException(clazz.getName() + " has no field to store");
        }
    }

    public static TableInfo get(Class<?> clazz) {
        synchronized (CACHE) {
            TableInfo info = CACHE.get(clazz);
            if (info == null) {
                info = new TableInfo(clazz);
                CACHE.put(clazz, info);
            }
            return info;
        }
    }

    public String getTableName() {
        return tableName;
    }

    /** The primary-key field, or null when the class has none. */
    public Field getIdField() {
        return idField;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    /** The non-id columns, in table order. */
    public List<Field> getColumns() {
        return columns;
    }

    public static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /** SQL type used when creating a column for a field of this type. */
    public static String sqlType(Class<?> type) {
        if (type == String.class || type == char.class || type == Character.class) {
            return "TEXT";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "INTEGER"; // integral numbers, boolean (0/1), Date (millis)
    }

    /** The value of a field in bindable form, or null. */
    public static Object getDbValue(Field field, Object entity) {
        Object value;
        try {
            value = field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot read " + field, e);
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    /** True when an autoincrement id holds no value yet (null or 0). */
    public boolean isIdUnset(Object entity) {
        Object value = getDbValue(idField, entity);
        return value == null || (value instanceof Number && ((Number) value).longValue() == 0L);
    }

    /** Sets the field from column {@code index} of the cursor; SQL NULL leaves the field as is. */
    public static void setFromCursor(Field field, Object entity, Cursor cursor, int index) {
        if (cursor.isNull(index)) {
            return;
        }
        Class<?> t = field.getType();
        Object value;
        if (t == String.class) {
            value = cursor.getString(index);
        } else if (t == int.class || t == Integer.class) {
            value = cursor.getInt(index);
        } else if (t == long.class || t == Long.class) {
            value = cursor.getLong(index);
        } else if (t == short.class || t == Short.class) {
            value = cursor.getShort(index);
        } else if (t == byte.class || t == Byte.class) {
            value = (byte) cursor.getInt(index);
        } else if (t == double.class || t == Double.class) {
            value = cursor.getDouble(index);
        } else if (t == float.class || t == Float.class) {
            value = cursor.getFloat(index);
        } else if (t == boolean.class || t == Boolean.class) {
            if (cursor.getType(index) == Cursor.FIELD_TYPE_STRING) {
                String s = cursor.getString(index).trim();
                value = "true".equalsIgnoreCase(s) || "1".equals(s);
            } else {
                value = cursor.getLong(index) != 0;
            }
        } else if (t == char.class || t == Character.class) {
            String s = cursor.getString(index);
            if (s.isEmpty()) {
                return;
            }
            value = s.charAt(0);
        } else if (t == Date.class) {
            value = readDate(cursor, index);
            if (value == null) {
                return;
            }
        } else {
            return;
        }
        try {
            field.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot write " + field, e);
        }
    }

    private static Date readDate(Cursor cursor, int index) {
        if (cursor.getType(index) != Cursor.FIELD_TYPE_STRING) {
            return new Date(cursor.getLong(index));
        }
        String s = cursor.getString(index).trim();
        try {
            return new Date(Long.parseLong(s));
        } catch (NumberFormatException ignored) {
            // a date written as text
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    private static boolean isIntegral(Class<?> t) {
        return t == int.class || t == Integer.class || t == long.class || t == Long.class;
    }

    private static boolean isSimpleType(Class<?> t) {
        return t == String.class || t == Date.class
                || t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || t == double.class || t == Double.class || t == float.class || t == Float.class
                || t == boolean.class || t == Boolean.class || t == char.class || t == Character.class;
    }
}
