// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package handlers;

import app.bridge.ResultReplyChannel;

import messaging.MethodChannel;

import messenger.DartMessenger;
import messenger.ReplyHandler;

/** The incoming side of a method channel: decodes each call and hands it to the channel's handler. */
public final class CallHandler implements DartMessenger.Handler {
    public final MethodChannel channel;
    public final messaging.CallHandler handler;

    public CallHandler(MethodChannel channel, messaging.CallHandler handler) {
        this.channel = channel;
        this.handler = handler;
    }

    @Override
    public void onMessage(Object message, ReplyHandler reply) {
        handler.onMethodCall(channel.codec.decodeMethodCall(message), new ResultReplyChannel(this, 3, reply));
    }
}
