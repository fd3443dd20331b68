// Stand-in for the event-log transport library (served by no registry here).
package work;

import scheduling.ContextRescheduler;

/** The start-up work that reschedules the contexts still holding events, on its task queue. */
public final class WorkItem extends ContextRescheduler {
    public final Object taskExecutor;

    public WorkItem(Object store, Scheduler scheduler, Object taskExecutor) {
        super(store, scheduler);
        this.taskExecutor = taskExecutor;
    }
}
