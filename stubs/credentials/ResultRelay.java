// Stand-in for the credential manager and its Play services provider (served by no registry here).
package credentials;

/** Passes a task's result on. */
public interface ResultRelay {
    void relay(Object value);
}
