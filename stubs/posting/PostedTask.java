// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package posting;

import app.bridge.ResultReplyChannel;

/** Hands a success value to the result that a forwarding ResultReplyChannel wraps. */
public final class PostedTask implements Runnable {
    public final ResultReplyChannel forwarder;
    public final Object value;

    public PostedTask(ResultReplyChannel forwarder, int kind, Object value) {
        this.forwarder = forwarder;
        this.value = value;
    }

    @Override
    public void run() {
        ((ResultReplyChannel) forwarder.owner).success(value);
    }
}
