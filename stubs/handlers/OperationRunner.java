// Stand-in for androidx lifecycle and activity internals (served by no registry here).
package handlers;

/** Runs its operation with the argument it is given. */
public final class OperationRunner {
    public final Operation operation;

    public OperationRunner(Operation operation) {
        this.operation = operation;
    }

    public void run(Object argument) {
        operation.perform(argument);
    }
}
