// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package injection;

import loader.EnginePlugins;

/** The process-wide injector: it holds the one engine loader. */
public final class AppContainer {
    private static final AppContainer INSTANCE = new AppContainer();

    public final Object plugins = new EnginePlugins();

    public static AppContainer get() {
        return INSTANCE;
    }
}
