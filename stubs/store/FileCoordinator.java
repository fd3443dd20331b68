// Stand-in for the androidx datastore (served by no registry here).
package store;

/** Coordinates access to one file, by its canonical path. */
public final class FileCoordinator {
    public final String path;

    public FileCoordinator(String path) {
        this.path = path;
    }
}
