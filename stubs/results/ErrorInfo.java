// Stand-in for the credential manager and its Play services provider (served by no registry here).
package results;

/** An error sent back through a pigeon result: code, message and details. */
public final class ErrorInfo extends RuntimeException {
    public final ErrorCode code;
    public final Object details;

    public ErrorInfo(ErrorCode code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
