// Stand-in for the webview plugin's pigeon bridge (served by no registry here).
package webview;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/** The weak reference by which an instance is found once it is collected. */
public final class WeakReferenceKey extends WeakReference<Object> {
    public WeakReferenceKey(Object instance, ReferenceQueue<Object> queue) {
        super(instance, queue);
    }
}
