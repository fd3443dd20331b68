// Stand-in for the event-log transport library (served by no registry here).
package readers;

import android.database.Cursor;

import app.util.Pair;

import common.Composite;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import metrics.ClientReport;

import storage.EventStore;

/**
 * Reads the dropped-event rows (log source, reason, count) into the map, one map of reason to
 * count per log source, and builds the report with one entry per source.
 */
public final class CursorCallback {
    public final EventStore store;
    public final Map<Object, Object> bySource;
    public final Composite builder;

    public CursorCallback(EventStore store, Map<Object, Object> bySource, Composite builder, int kind) {
        this.store = store;
        this.bySource = bySource;
        this.builder = builder;
    }

    @SuppressWarnings("unchecked")
    public Object apply(Cursor cursor) {
        while (cursor.moveToNext()) {
            Map<Integer, Long> reasons = (Map<Integer, Long>) bySource.computeIfAbsent(cursor.getString(0), k -> new LinkedHashMap<>());
            reasons.put(cursor.getInt(1), cursor.getLong(2));
        }
        for (Map.Entry<Object, Object> entry : bySource.entrySet()) {
            ((List<Object>) builder.entries).add(new Pair(entry.getKey(), entry.getValue()));
        }
        return builder.build();
    }
}
