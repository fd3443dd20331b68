// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package loader;

import android.content.Context;

/** The engine loader: initialized, configured, and the bundle path of the Dart code. */
public final class EnginePlugins extends EngineLoader {
    public static final class Config {
        public final String entrypointName = "flutter_assets";
    }

    public final Config config = new Config();

    /** There is no engine library to load here. */
    public void initialize(Context context) {
    }

    public void configure(Context context, String[] args) {
    }
}
