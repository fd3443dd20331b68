// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package messenger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One end of the binary messenger. Handlers registered here answer what the other end (peer)
 * sends: the platform end and the Dart end each send to the other's handlers.
 */
public final class DartMessenger {
    public interface Handler {
        void onMessage(Object message, ReplyHandler reply);
    }

    public final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    public final DartMessenger peer;

    public DartMessenger() {
        peer = new DartMessenger(this);
    }

    private DartMessenger(DartMessenger peer) {
        this.peer = peer;
    }

    public void setMessageHandler(String channel, Handler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Hands the message to the peer's handler for the channel; with none, the reply is null. */
    public void send(String channel, Object message, ReplyHandler reply) {
        ReplyHandler answer = reply != null ? reply : value -> { };
        Handler handler = peer.handlers.get(channel);
        if (handler == null) {
            answer.reply(null);
        } else {
            handler.onMessage(message, answer);
        }
    }
}
