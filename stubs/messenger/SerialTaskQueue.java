// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package messenger;

import app.bridge.TaskRunner;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/** Runs the tasks dispatched to it one at a time, in order, on its executor. */
public final class SerialTaskQueue {
    public final Executor executor;
    public final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public final AtomicBoolean running = new AtomicBoolean(false);

    public SerialTaskQueue(Executor executor) {
        this.executor = executor;
    }

    public void dispatch(Runnable task) {
        tasks.add(task);
        executor.execute(new TaskRunner(9, this));
    }
}
