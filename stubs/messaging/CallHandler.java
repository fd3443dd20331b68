// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package messaging;

import app.bridge.ResultReplyChannel;

import calls.ChannelCall;

/** Answers the method calls that arrive on a channel. */
public interface CallHandler {
    void onMethodCall(ChannelCall call, ResultReplyChannel result);
}
