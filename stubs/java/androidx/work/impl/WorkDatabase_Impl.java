/*
 * Stand-in for WorkManager's generated database (androidx.work:work-runtime is served only as an
 * AAR, which Maven puts on no class path). It holds the dependency table in an in-memory SQLite
 * database, with only the members this project calls.
 */
package androidx.work.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class WorkDatabase_Impl {
    public final SQLiteDatabase db = SQLiteDatabase.create(null);

    public WorkDatabase_Impl() {
        db.execSQL("CREATE TABLE dependency (work_spec_id TEXT NOT NULL, prerequisite_id TEXT NOT NULL, PRIMARY KEY(work_spec_id, prerequisite_id))");
    }

    public void assertNotSuspendingTransaction() {
        // This stand-in runs no suspending transactions.
    }

    public Cursor query(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }
}
