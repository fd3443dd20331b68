// Stand-in for the webview plugin's pigeon bridge (served by no registry here).
package webview;

import app.util.LazyValue;

import channel.Codec;

import messenger.DartMessenger;

/** The webview APIs' messenger and their codec, made on first use. */
public final class ApiRegistrar {
    public static final LazyValue codec = new LazyValue(Codec::new);

    public final DartMessenger messenger;

    public ApiRegistrar(DartMessenger messenger) {
        this.messenger = messenger;
    }
}
