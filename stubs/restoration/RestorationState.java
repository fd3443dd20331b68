// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package restoration;

/** Restoration data waiting to be handed to the framework. */
public final class RestorationState {
    public byte[] pendingData;
}
