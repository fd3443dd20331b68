// Stand-in for androidx lifecycle and activity internals (served by no registry here).
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

/** A lifecycle registry: each event moves its state, and the events are kept in order. */
public final class o_2 {
    public String state = "RESUMED";
    public final List<g_2> events = new ArrayList<>();

    public void e(g_2 event) {
        events.add(event);
        state = event.target;
    }
}
