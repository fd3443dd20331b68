// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package holders;

/** Holds the engine loader for a task that runs on it. */
public final class LoaderTask {
    public final Object loader;

    public LoaderTask(Object loader) {
        this.loader = loader;
    }
}
