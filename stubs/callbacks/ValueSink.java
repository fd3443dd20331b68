// Stand-in for the credential manager and its Play services provider (served by no registry here).
package callbacks;

/** Takes a task's value. */
public interface ValueSink {
    void accept(Object value);
}
