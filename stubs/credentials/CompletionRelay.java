// Stand-in for the credential manager and its Play services provider (served by no registry here).
package credentials;

/** Passes a task's completion on. */
public interface CompletionRelay {
    void complete(Object value);
}
