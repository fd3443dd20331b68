// Stand-in for the webview plugin's pigeon bridge (served by no registry here).
package webview;

import kotlin.jvm.functions.Function1;

/** A new instance announced to the Dart side, with the callback that hears how it went. */
public final class InstanceCreation {
    public final Function1<Object, Object> callback;

    public InstanceCreation(Function1<Object, Object> callback) {
        this.callback = callback;
    }
}
