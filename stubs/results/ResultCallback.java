// Stand-in for the in-app purchase plugin and its billing library (served by no registry here).
package results;

/** A pigeon result, handed in by the generated API: one success or one error. */
public interface ResultCallback {
    void success(Object result);

    void error(Throwable error);
}
