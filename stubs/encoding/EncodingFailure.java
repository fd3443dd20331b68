// Stand-in for the event-log transport library (served by no registry here).
package encoding;

/** A value that no encoder can write. */
public final class EncodingFailure extends RuntimeException {
    public EncodingFailure(String message) {
        super(message);
    }
}
