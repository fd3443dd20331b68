// Stand-in for the event-log transport library (served by no registry here).
package storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import readers.CursorCallback;

/** The SQLite store of transport contexts, events and dropped-event counts. */
public final class EventStore extends SQLiteOpenHelper {
    public interface Clock {
        long time();
    }

    public static final class Config {
        public final long cleanupAge;

        public Config(long cleanupAge) {
            this.cleanupAge = cleanupAge;
        }
    }

    public final Clock clock;
    public final Config config;

    public EventStore(Context context, String name, Clock clock, Config config) {
        super(context, name, null, 1);
        this.clock = clock;
        this.config = config;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL,"
                + " priority INTEGER NOT NULL, extras TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL,"
                + " timestamp_ms INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL,"
                + " events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))");
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)");
        db.execSQL("INSERT INTO global_log_event_state VALUES (0)");
    }

    /**
     * Empty in this stub, whose schema is fixed at version 1, unlike the transport library's
     * store, whose schema manager migrates an older database step by step up to the current schema
     * version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase database() {
        return getWritableDatabase();
    }

    /** Hands the cursor to the callback and closes it. */
    public static Object readCursor(Cursor cursor, CursorCallback callback) {
        try {
            return callback.apply(cursor);
        } finally {
            cursor.close();
        }
    }

    /** Runs the step in one transaction and returns its result. */
    public Object inTransaction(PurgeStep step) {
        SQLiteDatabase db = database();
        db.beginTransaction();
        try {
            Object result = step.apply(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }
}
