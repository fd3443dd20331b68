// Stand-in for androidx lifecycle and activity internals (served by no registry here).
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

/** A lifecycle registry: each event moves its state, and the events are kept in order. */
public final class LifecycleRegistry {
    public Lifecycle.State state = Lifecycle.State.RESUMED;
    public final List<Lifecycle.Event> events = new ArrayList<>();

    public void handleLifecycleEvent(Lifecycle.Event event) {
        events.add(event);
        state = event.getTargetState();
    }
}
