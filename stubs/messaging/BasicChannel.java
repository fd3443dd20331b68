// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package messaging;

import channel.Codec;

import messenger.DartMessenger;

/** A message channel to the Dart side. */
public final class BasicChannel {
    public final DartMessenger messenger;
    public final String name;
    public final Codec codec;

    public BasicChannel(DartMessenger messenger, String name, Codec codec, Object taskQueue, int mask) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(Object message, MessageReply reply) {
        messenger.send(name, codec.encodeMessage(message),
                encoded -> reply.handleMessage(codec.decodeMessage(encoded)));
    }
}
