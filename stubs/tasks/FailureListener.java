// Stand-in for the credential manager and its Play services provider (served by no registry here).
package tasks;

/** Hears a task's failure. */
public interface FailureListener {
    void reportFailure(Exception e);
}
