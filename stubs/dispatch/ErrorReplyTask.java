// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package dispatch;

import app.bridge.ResultReplyChannel;

/** Hands an error to the result that a forwarding ResultReplyChannel wraps. */
public final class ErrorReplyTask implements Runnable {
    public final ResultReplyChannel forwarder;
    public final String code;
    public final String message;
    public final Object details;

    public ErrorReplyTask(ResultReplyChannel forwarder, String code, String message, Object details, int kind) {
        this.forwarder = forwarder;
        this.code = code;
        this.message = message;
        this.details = details;
    }

    @Override
    public void run() {
        ((ResultReplyChannel) forwarder.owner).error(code, message, details);
    }
}
