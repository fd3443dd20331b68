// Stand-in for the in-app purchase plugin and its billing library (served by no registry here).
package purchases;

import channel.Codec;

import messenger.DartMessenger;

/** The Dart side's billing callbacks, reached over the messenger. */
public final class BillingCallbackApi {
    public static final Codec codec = new Codec();

    public final DartMessenger messenger;

    public BillingCallbackApi(DartMessenger messenger) {
        this.messenger = messenger;
    }
}
