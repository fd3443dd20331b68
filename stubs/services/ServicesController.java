// Stand-in for the credential manager and its Play services provider (served by no registry here).
package services;

import credentials.ErrorCallback;

import framework.FrameworkController;

import java.util.concurrent.Executor;

/** A credential request served by Play services. */
public final class ServicesController extends FrameworkController {
    public ServicesController(ErrorCallback callback, Executor executor) {
        super(callback, executor);
    }
}
