// Stand-in for androidx lifecycle and activity internals (served by no registry here).
package activity;

/** Holds a task to run once. */
public final class PendingTaskHolder {
    public Runnable pendingTask;
}
