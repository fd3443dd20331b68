// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package base;

/** Answers whether the framework handled a key event. */
public interface KeyResponse {
    void respond(boolean handled);
}
