// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package activity;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.plugin.platform.PlatformViewsController;

import runtime.EngineHost;

/** Hosts the app's engine: made in onCreate, handed to configureFlutterEngine, destroyed with the activity. */
public class FlutterActivity extends Activity {
    public EngineHost flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new EngineHost(this, null, new PlatformViewsController(), true, false);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(EngineHost engine) {
    }

    public void cleanUpFlutterEngine(EngineHost engine) {
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(flutterEngine);
        flutterEngine.destroy();
        flutterEngine = null;
        super.onDestroy();
    }
}
