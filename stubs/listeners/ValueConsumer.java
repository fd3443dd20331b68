// Stand-in for the credential manager and its Play services provider (served by no registry here).
package listeners;

/** Takes a task's value. */
public interface ValueConsumer {
    void accept(Object value);
}
