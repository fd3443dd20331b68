// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package reconnect;

/** An engine that can be destroyed. */
public interface ReconnectEngine {
    void destroy();
}
