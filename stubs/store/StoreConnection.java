// Stand-in for the androidx datastore (served by no registry here).
package store;

/** An open connection to a store's file. */
public final class StoreConnection {
    public boolean closed;

    public void close() {
        closed = true;
    }
}
