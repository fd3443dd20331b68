// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package loader;

/** The engine loader's native side. */
public class EngineLoader {
    public static final class FlutterJni {
        public boolean fontManagerPrefetched;

        public void prefetchDefaultFontManager() {
            fontManagerPrefetched = true;
        }
    }

    public final FlutterJni flutterJni = new FlutterJni();
}
