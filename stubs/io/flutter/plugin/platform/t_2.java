// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package io.flutter.plugin.platform;

/** The platform views controller; e(flag) records whether platform views are in use. */
public final class t_2 {
    public boolean usesPlatformViews = true;

    public void e(boolean flag) {
        usesPlatformViews = flag;
    }
}
