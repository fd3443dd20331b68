// Stand-in for the event-log transport library (served by no registry here).
package storage;

import android.database.sqlite.SQLiteDatabase;

/** Deletes the events older than the cutoff and answers how many it deleted. */
public final class PurgeStep {
    public final EventStore store;
    public final long cutoff;

    public PurgeStep(EventStore store, long cutoff) {
        this.store = store;
        this.cutoff = cutoff;
    }

    public Object apply(SQLiteDatabase db) {
        return db.delete("events", "timestamp_ms < ?", new String[] {String.valueOf(cutoff)});
    }
}
