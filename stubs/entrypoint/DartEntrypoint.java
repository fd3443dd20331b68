// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package entrypoint;

/** The Dart function to run and the bundle that holds it. */
public final class DartEntrypoint {
    public final String bundlePath;
    public final String functionName;

    public DartEntrypoint(String bundlePath, String functionName) {
        this.bundlePath = bundlePath;
        this.functionName = functionName;
    }
}
