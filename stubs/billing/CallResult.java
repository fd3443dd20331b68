// Stand-in for the in-app purchase plugin and its billing library (served by no registry here).
package billing;

/** The result of a call to the Dart side: null exception on success. */
public final class CallResult {
    public final Throwable exception;

    public CallResult(Throwable exception) {
        this.exception = exception;
    }
}
