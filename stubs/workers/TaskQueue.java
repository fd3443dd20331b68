// Stand-in for the event-log transport library (served by no registry here).
package workers;

import locking.GuardedBlock;

/** Runs each block under one lock, so store work never overlaps. */
public final class TaskQueue {
    public Object submit(GuardedBlock block) {
        synchronized (this) {
            return block.execute();
        }
    }
}
