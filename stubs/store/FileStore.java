// Stand-in for the androidx datastore (served by no registry here).
package store;

import app.util.LazyValue;

import kotlin.jvm.functions.Function0;

/** A file-backed store: its state, and its connection, opened on first use. */
public final class FileStore {
    public static final class State {
        public Object value;

        public void setValue(Object value) {
            this.value = value;
        }
    }

    public final State state = new State();
    public final LazyValue connection;

    public FileStore(Function0<StoreConnection> connect) {
        this.connection = new LazyValue(connect);
    }
}
