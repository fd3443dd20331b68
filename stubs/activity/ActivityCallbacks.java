// Stand-in for androidx lifecycle and activity internals (served by no registry here).
package activity;

/** Callbacks posted for an activity; dispatch runs them. */
public final class ActivityCallbacks {
    public final Runnable callbacks;

    public ActivityCallbacks(Runnable callbacks) {
        this.callbacks = callbacks;
    }

    public static void dispatch(ActivityCallbacks target) {
        target.callbacks.run();
    }
}
