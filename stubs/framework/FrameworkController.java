// Stand-in for the credential manager and its Play services provider (served by no registry here).
package framework;

import credentials.ErrorCallback;

import java.util.concurrent.Executor;

/** A credential request: the caller's callback and the executor to call it on. */
public class FrameworkController {
    private final ErrorCallback callback;
    private final Executor executor;

    public FrameworkController(ErrorCallback callback, Executor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    public ErrorCallback getCallback() {
        return callback;
    }

    public Executor getExecutor() {
        return executor;
    }
}
