// Stand-in for the credential manager and its Play services provider (served by no registry here).
package services;

import credentials.CredentialException;

import framework.FrameworkErrorTask;

/** Hands the error to the controller's callback. */
public final class ServicesErrorTask extends FrameworkErrorTask {
    public ServicesErrorTask(ServicesController controller, CredentialException error, int kind) {
        super(controller, error, kind);
    }
}
