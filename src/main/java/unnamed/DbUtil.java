/*
 * Runs the statement's SQL with its arguments through the given work database and returns the open
 * cursor, which the caller closes.
 */
package unnamed;

import android.database.Cursor;

import androidx.work.impl.WorkDatabase_Impl;

public final class DbUtil {
    private DbUtil() {}

    public static Cursor query(WorkDatabase_Impl db, SqlStatement statement) {
        return db.query(statement.sql, statement.args);
    }
}
