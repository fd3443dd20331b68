// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package channel;

/** The message codec: Java objects pass as they are. */
public class Codec {
    public Object encodeMessage(Object message) {
        return message;
    }

    public Object decodeMessage(Object message) {
        return message;
    }
}
