// Stand-in for the credential manager and its Play services provider (served by no registry here).
package framework;

import credentials.CredentialException;

/** Hands the error to the controller's callback. */
public class FrameworkErrorTask implements Runnable {
    public final FrameworkController controller;
    public final CredentialException error;

    public FrameworkErrorTask(FrameworkController controller, CredentialException error, int kind) {
        this.controller = controller;
        this.error = error;
    }

    @Override
    public void run() {
        controller.getCallback().onError(error);
    }
}
