// Stand-in for the event-log transport library (served by no registry here).
package locking;

/** A block that runs under the store's lock. */
public interface GuardedBlock {
    Object execute();
}
