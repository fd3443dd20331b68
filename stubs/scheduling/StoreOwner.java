// Stand-in for the event-log transport library (served by no registry here).
package scheduling;

/** Holds the event store. */
public final class StoreOwner {
    public final Object store;

    public StoreOwner(Object store) {
        this.store = store;
    }
}
