// Stand-in for the in-app purchase plugin and its billing library (served by no registry here).
package purchases;

import billing.CallResult;

import java.util.List;

import messaging.MessageReply;

import webview.ChannelError;

/** Turns the Dart side's reply into a CallResult: an error list or no answer sets its exception. */
public final class ChannelReply implements MessageReply {
    public final CallbackAdapter callback;
    public final String channelName;

    public ChannelReply(CallbackAdapter callback, String channelName, int kind) {
        this.callback = callback;
        this.channelName = channelName;
    }

    @Override
    public void handleMessage(Object reply) {
        Throwable error = null;
        if (!(reply instanceof List)) {
            error = new ChannelError("channel-error", "Unable to establish connection on channel: '" + channelName + "'.", "");
        } else if (((List<?>) reply).size() > 1) {
            List<?> list = (List<?>) reply;
            error = new ChannelError((String) list.get(0), (String) list.get(1), (String) list.get(2));
        }
        callback.deliver(new CallResult(error));
    }
}
