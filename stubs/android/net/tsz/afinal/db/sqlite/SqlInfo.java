// Stand-in for the afinal library (not served by any registry): an SQL statement with its
// '?' bind arguments, in order.
package net.tsz.afinal.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class SqlInfo {
    private final String sql;
    private final List<Object> bindArgs;

    public SqlInfo(String sql, List<Object> bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs == null ? new ArrayList<Object>() : bindArgs;
    }

    public String getSql() {
        return sql;
    }

    public List<Object> getBindArgs() {
        return bindArgs;
    }

    public Object[] getBindArgsAsArray() {
        return bindArgs.toArray();
    }
}
