// Stand-in for androidx lifecycle and activity internals (served by no registry here).
package androidx.lifecycle;

/**
 * The process lifecycle owner: its registry n, started count i, resumed count j, and whether
 * the pause (k) and the stop (l) were sent.
 */
public final class x_2 {
    public final o_2 n = new o_2();
    public int i;
    public int j;
    public boolean k;
    public boolean l;
}
