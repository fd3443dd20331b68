// Stand-in for androidx lifecycle and activity internals (served by no registry here).
package androidx.lifecycle;

/** A lifecycle event and the state it moves to. */
public enum g_2 {
    ON_PAUSE("STARTED"),
    ON_STOP("CREATED");

    public final String target;

    g_2(String target) {
        this.target = target;
    }
}
