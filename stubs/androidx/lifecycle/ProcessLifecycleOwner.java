// Stand-in for androidx lifecycle and activity internals (served by no registry here).
package androidx.lifecycle;

/**
 * The process lifecycle owner: its registry, started and resumed counts, and whether the pause
 * and the stop were sent.
 */
public final class ProcessLifecycleOwner {
    public final LifecycleRegistry registry = new LifecycleRegistry();
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent;
    public boolean stopSent;
}
