// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package io.flutter.plugin.platform;

/** The platform views controller; finishFrame records whether the frame used image readers. */
public final class PlatformViewsController {
    public boolean frameRenderedUsingImageReaders = true;

    public void finishFrame(boolean isFrameRenderedUsingImageReaders) {
        frameRenderedUsingImageReaders = isFrameRenderedUsingImageReaders;
    }
}
