// Stand-in for the afinal library (not served by any registry): builds the SQL that FinalDb
// runs, so callers that open the database themselves (LoadingActivity) write the same layout.
package net.tsz.afinal.db.sqlite;

import net.tsz.afinal.db.table.KeyValue;
import net.tsz.afinal.db.table.TableInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SqlBuilder {

    private SqlBuilder() {
    }

    /** CREATE TABLE IF NOT EXISTS for the entity class, as FinalDb creates it on first use. */
    public static String getCreatTableSQL(Class<?> clazz) {
        TableInfo table = TableInfo.get(clazz);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(TableInfo.quote(table.getTableName())).append(" (");
        boolean first = true;
        Field id = table.getIdField();
        if (id != null) {
            sql.append(TableInfo.quote(id.getName()))
                    .append(table.isAutoIncrement() ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " TEXT PRIMARY KEY");
            first = false;
        }
        for (Field f : table.getColumns()) {
            if (!first) {
                sql.append(", ");
            }
            sql.append(TableInfo.quote(f.getName())).append(' ').append(TableInfo.sqlType(f.getType()));
            first = false;
        }
        return sql.append(')').toString();
    }

    /** DELETE FROM the entity's table, restricted by strWhere when it is not empty. */
    public static String buildDeleteSql(Class<?> clazz, String strWhere) {
        StringBuilder sql = new StringBuilder("DELETE FROM ")
                .append(TableInfo.quote(TableInfo.get(clazz).getTableName()));
        if (strWhere != null && strWhere.trim().length() > 0) {
            sql.append(" WHERE ").append(strWhere);
        }
        return sql.toString();
    }

    /**
     * INSERT INTO table (columns) VALUES (?, ...) with this entity's values as bind arguments.
     * The columns are those of {@link #getSaveKeyValueListByEntity(Object)}, in the same order.
     */
    public static SqlInfo buildInsertSql(Object entity) {
        List<KeyValue> values = getSaveKeyValueListByEntity(entity);
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<Object>(values.size());
        for (KeyValue kv : values) {
            if (cols.length() > 0) {
                cols.append(", ");
                marks.append(", ");
            }
            cols.append(TableInfo.quote(kv.getKey()));
            marks.append('?');
            args.add(kv.getValue());
        }
        String table = TableInfo.quote(TableInfo.get(entity.getClass()).getTableName());
        String sql = cols.length() == 0
                ? "INSERT INTO " + table + " DEFAULT VALUES"
                : "INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")";
        return new SqlInfo(sql, args);
    }

    /**
     * Column/value pairs to insert for the entity: the id first (left out when it is an
     * autoincrement id that is still unset, so SQLite assigns it), then every other column,
     * null values included, in table order.
     */
    public static List<KeyValue> getSaveKeyValueListByEntity(Object entity) {
        TableInfo table = TableInfo.get(entity.getClass());
        List<KeyValue> list = new ArrayList<KeyValue>();
        Field id = table.getIdField();
        if (id != null && !(table.isAutoIncrement() && table.isIdUnset(entity))) {
            list.add(new KeyValue(id.getName(), TableInfo.getDbValue(id, entity)));
        }
        for (Field f : table.getColumns()) {
            list.add(new KeyValue(f.getName(), TableInfo.getDbValue(f, entity)));
        }
        return list;
    }
}
