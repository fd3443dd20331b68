// Stand-in for the event-log transport library (served by no registry here).
package scheduling;

import java.util.ArrayList;
import java.util.List;

import transport.DeliveryContext;

/** Reschedules uploads for the transport contexts in its store. */
public class ContextRescheduler {
    /** Keeps the uploads asked for, in order, as the work the scheduler would start. */
    public static final class Scheduler {
        public final List<DeliveryContext> scheduled = new ArrayList<>();

        public void schedule(DeliveryContext context, int attempt, boolean force) {
            synchronized (scheduled) {
                scheduled.add(context);
            }
        }
    }

    public final Object store;
    public final Scheduler scheduler;

    public ContextRescheduler(Object store, Scheduler scheduler) {
        this.store = store;
        this.scheduler = scheduler;
    }
}
