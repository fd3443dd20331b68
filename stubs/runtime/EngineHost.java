// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package runtime;

import android.content.Context;

import entrypoint.DartEntrypoint;

import io.flutter.plugin.platform.PlatformViewsController;

import messenger.DartMessenger;

import reconnect.ReconnectEngine;

/** A Flutter engine. There is no Dart VM here: the entrypoint asked for is only recorded. */
public final class EngineHost implements ReconnectEngine {
    public static final class DartExecutor {
        public final DartMessenger messenger = new DartMessenger();
        public DartEntrypoint entrypoint;

        public void executeDartEntrypoint(DartEntrypoint entrypoint, Object args) {
            this.entrypoint = entrypoint;
        }
    }

    public final DartExecutor engine = new DartExecutor();
    public boolean destroyed;

    public EngineHost(Context context, String[] args, PlatformViewsController platformViews, boolean registerPlugins, boolean waitForRestorationData) {
    }

    @Override
    public void destroy() {
        destroyed = true;
        engine.messenger.handlers.clear();
    }
}
