// Stand-in for the afinal library (not served by any registry): FinalDb, a small ORM over the
// Android SQLite database context.getDatabasePath(dbName). Tables are created on first use with
// the layout of net.tsz.afinal.db.table.TableInfo (the same SQL that SqlBuilder hands out).
package net.tsz.afinal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import net.tsz.afinal.db.sqlite.SqlBuilder;
import net.tsz.afinal.db.sqlite.SqlInfo;
import net.tsz.afinal.db.table.TableInfo;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FinalDb {
    private static final String TAG = "FinalDb";

    /** Called when the stored database version is lower than the one passed to create. */
    public interface DbUpdateListener {
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    /** One open instance per database file (and application), as afinal shares them. */
    private static final Map<String, FinalDb> INSTANCES = new HashMap<String, FinalDb>();

    private final Context appContext;
    private final File file;
    private final SQLiteDatabase db;
    private final boolean debug;
    private final Set<Class<?>> checkedTables = new HashSet<Class<?>>();

    private FinalDb(Context appContext, File file, SQLiteDatabase db, boolean debug) {
        this.appContext = appContext;
        this.file = file;
        this.db = db;
        this.debug = debug;
    }

    public static FinalDb create(Context context, String dbName, boolean isDebug, int dbVersion,
                                 final DbUpdateListener dbUpdateListener) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File file = app.getDatabasePath(dbName);
        String key = file.getAbsolutePath();
        synchronized (INSTANCES) {
            FinalDb cached = INSTANCES.get(key);
            if (cached != null && cached.appContext == app && cached.db.isOpen() && cached.file.exists()) {
                return cached;
            }
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            SQLiteOpenHelper helper = new SQLiteOpenHelper(app, dbName, null, dbVersion) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // tables are created when an entity class is first used
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    if (dbUpdateListener != null) {
                        dbUpdateListener.onUpgrade(db, oldVersion, newVersion);
                    } else {
                        dropAllTables(db);
                    }
                }
            };
            FinalDb finalDb = new FinalDb(app, file, helper.getWritableDatabase(), isDebug);
            INSTANCES.put(key, finalDb);
            return finalDb;
        }
    }

    /** Inserts the entity (an unset autoincrement id is left to SQLite). */
    public void save(Object entity) {
        checkTable(entity.getClass());
        SqlInfo info = SqlBuilder.buildInsertSql(entity);
        exec(info.getSql(), info.getBindArgsAsArray());
    }

    /** Updates the row with the entity's id; null fields are left unchanged. */
    public void update(Object entity) {
        TableInfo table = TableInfo.get(entity.getClass());
        Field id = table.getIdField();
        if (id == null) {
            throw new IllegalStateException(entity.getClass().getName() + " has no id field");
        }
        Object idValue = TableInfo.getDbValue(id, entity);
        if (idValue == null) {
            throw new IllegalStateException("cannot update " + entity.getClass().getName() + " without an id");
        }
        List<Object> args = new ArrayList<Object>();
        String set = buildSet(table, entity, args);
        if (set == null) {
            return;
        }
        args.add(idValue);
        checkTable(entity.getClass());
        exec("UPDATE " + TableInfo.quote(table.getTableName()) + " SET " + set
                + " WHERE " + TableInfo.quote(id.getName()) + "=?", args.toArray());
    }

    /** Updates the rows matching strWhere (all rows when empty); null fields are left unchanged. */
    public void update(Object entity, String strWhere) {
        TableInfo table = TableInfo.get(entity.getClass());
        List<Object> args = new ArrayList<Object>();
        String set = buildSet(table, entity, args);
        if (set == null) {
            return;
        }
        checkTable(entity.getClass());
        exec("UPDATE " + TableInfo.quote(table.getTableName()) + " SET " + set + where(strWhere),
                args.toArray());
    }

    public void deleteByWhere(Class<?> clazz, String strWhere) {
        checkTable(clazz);
        exec(SqlBuilder.buildDeleteSql(clazz, strWhere), new Object[0]);
    }

    /** All rows of the table, sorted by the orderBy expression (no sorting when empty). */
    public <T> List<T> findAll(Class<T> clazz, String orderBy) {
        return query(clazz, null, orderBy);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
        return query(clazz, strWhere, null);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String orderBy) {
        return query(clazz, strWhere, orderBy);
    }

    private <T> List<T> query(Class<T> clazz, String strWhere, String orderBy) {
        checkTable(clazz);
        TableInfo table = TableInfo.get(clazz);
        String sql = "SELECT * FROM " + TableInfo.quote(table.getTableName()) + where(strWhere);
        if (orderBy != null && orderBy.trim().length() > 0) {
            sql += " ORDER BY " + orderBy;
        }
        debugSql(sql);
        ArrayList<T> result = new ArrayList<T>();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            Map<Field, Integer> indexes = new HashMap<Field, Integer>();
            List<Field> fields = new ArrayList<Field>(table.getColumns());
            if (table.getIdField() != null) {
                fields.add(table.getIdField());
            }
            for (Field f : fields) {
                int index = cursor.getColumnIndex(f.getName());
                if (index >= 0) {
                    indexes.put(f, index);
                }
            }
            while (cursor.moveToNext()) {
                T entity = newInstance(clazz);
                for (Map.Entry<Field, Integer> e : indexes.entrySet()) {
                    TableInfo.setFromCursor(e.getKey(), entity, cursor, e.getValue());
                }
                result.add(entity);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /** "col1=?, col2=?" over the non-null non-id columns (their values go to args), or null. */
    private static String buildSet(TableInfo table, Object entity, List<Object> args) {
        StringBuilder set = new StringBuilder();
        for (Field f : table.getColumns()) {
            Object value = TableInfo.getDbValue(f, entity);
            if (value == null) {
                continue;
            }
            if (set.length() > 0) {
                set.append(", ");
            }
            set.append(TableInfo.quote(f.getName())).append("=?");
            args.add(value);
        }
        return set.length() == 0 ? null : set.toString();
    }

    private static String where(String strWhere) {
        return strWhere != null && strWhere.trim().length() > 0 ? " WHERE " + strWhere : "";
    }

    /** Creates the table on first use and adds any column the entity gained since. */
    private void checkTable(Class<?> clazz) {
        synchronized (checkedTables) {
            if (checkedTables.contains(clazz)) {
                return;
            }
            exec(SqlBuilder.getCreatTableSQL(clazz), new Object[0]);
            TableInfo table = TableInfo.get(clazz);
            Set<String> existing = new HashSet<String>();
            Cursor c = db.rawQuery("PRAGMA table_info(" + TableInfo.quote(table.getTableName()) + ")", null);
            try {
                int nameIndex = c.getColumnIndexOrThrow("name");
                while (c.moveToNext()) {
                    existing.add(c.getString(nameIndex));
                }
            } finally {
                c.close();
            }
            // Unlike afinal, which only creates a table that is missing, this stub also adds the
            // columns an entity gained since, so an older table needs no version bump.
            for (Field f : table.getColumns()) {
                if (!existing.contains(f.getName())) {
                    exec("ALTER TABLE " + TableInfo.quote(table.getTableName()) + " ADD COLUMN "
                            + TableInfo.quote(f.getName()) + " " + TableInfo.sqlType(f.getType()), new Object[0]);
                }
            }
            checkedTables.add(clazz);
        }
    }

    private void exec(String sql, Object[] args) {
        debugSql(sql);
        db.execSQL(sql, args);
    }

    private void debugSql(String sql) {
        if (debug) {
            Log.d(TAG, sql);
        }
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot instantiate " + clazz.getName(), e);
        }
    }

    private static void dropAllTables(SQLiteDatabase db) {
        List<String> tables = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' "
                + "AND name <> 'android_metadata'", null);
        try {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        for (String t : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + TableInfo.quote(t));
        }
    }
}
