// Stand-in for the credential manager and its Play services provider (served by no registry here).
package completion;

import results.ErrorInfo;
import results.ResultCallback;

/** Completes a pigeon result with an error. */
public final class Completions {
    private Completions() {
    }

    public static void failWith(ResultCallback callback, ErrorInfo error) {
        callback.error(error);
    }
}
