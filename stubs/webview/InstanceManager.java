// Stand-in for the webview plugin's pigeon bridge (served by no registry here).
package webview;

import android.os.Handler;
import android.os.Looper;

import app.bridge.TaskRunner;

import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.Map;

/**
 * The instances shared with the Dart side, by identifier. Its release task polls for collected
 * instances every clearDelay milliseconds until the manager stops.
 */
public final class InstanceManager {
    public static final class RegistrarHolder {
        public final Object registrar;

        public RegistrarHolder(Object registrar) {
            this.registrar = registrar;
        }
    }

    public volatile boolean stopped;
    public final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable releaseTask = new TaskRunner(13, this);
    public final long clearDelay;
    public final Map<WeakReferenceKey, Long> weakReferencesToIds = new HashMap<>();
    public final Map<Long, Object> strongInstances = new HashMap<>();
    public final Map<Long, WeakReferenceKey> weakInstances = new HashMap<>();
    public final RegistrarHolder registrarHolder;

    public InstanceManager(ApiRegistrar registrar, long clearDelay) {
        this.registrarHolder = new RegistrarHolder(registrar);
        this.clearDelay = clearDelay;
        handler.postDelayed(releaseTask, clearDelay);
    }
}
