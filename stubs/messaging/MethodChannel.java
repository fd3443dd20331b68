// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package messaging;

import app.bridge.ResultReplyChannel;

import calls.ChannelCall;

import channel.CallChannel;

import java.util.List;

import messenger.DartMessenger;

/** A method channel: calls from the Dart side reach its handler; invokeMethod calls the Dart side. */
public final class MethodChannel extends CallChannel {
    public final DartMessenger messenger;
    public final String name;

    public MethodChannel(DartMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(CallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new handlers.CallHandler(this, handler));
    }

    /** Decodes the Dart side's envelope onto result; no handler or a null reply is not implemented. */
    public void invokeMethod(String method, Object arguments, ResultReplyChannel result) {
        messenger.send(name, codec.encodeMethodCall(new ChannelCall(method, arguments)), encoded -> {
            if (result == null) {
                return;
            }
            List<?> envelope = (List<?>) encoded;
            if (envelope == null) {
                result.notImplemented();
            } else if (envelope.size() == 1) {
                result.success(envelope.get(0));
            } else {
                result.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
            }
        });
    }
}
