// Stand-in for androidx lifecycle and activity internals (served by no registry here).
package handlers;

/** Work that an OperationRunner runs. */
public interface Operation {
    void perform(Object argument);
}
