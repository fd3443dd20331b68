// Stand-in for the androidx datastore (served by no registry here).
package store;

/** The state of a store that ended with a throwable. */
public final class FinalState {
    public final Throwable cause;

    public FinalState(Throwable cause) {
        this.cause = cause;
    }
}
