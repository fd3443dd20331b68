// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package messenger;

/** Receives the encoded answer to a message. */
public interface ReplyHandler {
    void reply(Object encoded);
}
