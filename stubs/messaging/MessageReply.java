// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package messaging;

/** Receives the decoded answer to a message sent on a basic channel. */
public interface MessageReply {
    void handleMessage(Object reply);
}
