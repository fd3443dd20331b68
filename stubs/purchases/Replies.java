// Stand-in for the in-app purchase plugin and its billing library (served by no registry here).
package purchases;

import results.ResultCallback;

/** Completes a pigeon result with its reply. */
public final class Replies {
    private Replies() {
    }

    public static void complete(Object response, ResultCallback callback) {
        callback.success(response);
    }
}
