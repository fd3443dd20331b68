/*
 * Packs many unrelated jobs into one Runnable. The kind fixed at construction picks the job, and
 * the payload holds the object that job acts on. The jobs include tearing down a reconnect engine,
 * reporting selector launch failures, advancing process lifecycle events, draining a serial task
 * queue and releasing collected webview instances. Some kinds schedule further work instead of
 * finishing: kind 1 submits to a task queue, kind 9 reposts itself while tasks remain, and the
 * default reposts itself on the instance manager's handler.
 */
package app.bridge;

import activity.ActivityCallbacks;
import activity.PendingTaskHolder;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import channel.Codec;


import credentials.SelectorLaunchException;

import framework.FrameworkController;

import handlers.Operation;
import handlers.OperationRunner;

import holders.LoaderTask;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.platform.PlatformViewsController;

import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import loader.EngineLoader;

import messaging.BasicChannel;

import messenger.SerialTaskQueue;

import reconnect.ReconnectEngine;

import services.ServicesController;

import webview.ApiRegistrar;
import webview.InstanceManager;
import webview.ReferenceRemoval;
import webview.WeakReferenceKey;

import work.WorkItem;

import workers.TaskQueue;

// Runnables bound to a payload; the kind selects which one runs.
public final class TaskRunner implements Runnable {
    public final int kind;
    public final Object payload;

    public TaskRunner(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ReconnectEngine engine = (ReconnectEngine) this.payload;
                try {
                    engine.destroy();
                } catch (Exception e) {
                    Log.w("RoomVpnService", "destroying the reconnect engine: " + e.getMessage());
                }
                return;
            case 1:
                WorkItem workItem = (WorkItem) this.payload;
                ((TaskQueue) workItem.taskExecutor).submit(new ChannelDispatcher(8, workItem));
                return;
            // Kinds 2 and 3 report the same SelectorLaunchException, one to the framework
            // controller's callback and the other to the services controller's.
            case 2:
                ((FrameworkController) this.payload).getCallback().onError(new SelectorLaunchException("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context."));
                return;
            case 3:
                ((ServicesController) this.payload).getCallback().onError(new SelectorLaunchException("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context."));
                return;
            case 4:
                ((ResultReplyChannel) this.payload).notImplemented();
                return;
            case 5:
                ProcessLifecycleOwner owner = (ProcessLifecycleOwner) this.payload;
                LifecycleRegistry registry = owner.registry;
                // Pause is sent only when no activity is resumed, and stop only when none is
                // started and a pause has gone out, so ON_STOP never comes before ON_PAUSE. For
                // example, resumed 0 and started 1 sends pause only.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    owner.stopSent = true;
                }
                return;
            case 6:
                PendingTaskHolder holder = (PendingTaskHolder) this.payload;
                Intrinsics.checkNotNullParameter(holder, "this$0");
                Runnable runnable = holder.pendingTask;
                if (runnable != null) {
                    runnable.run();
                    // The task is cleared after it runs, so a second run of this kind does
                    // nothing; if the task throws, it stays set.
                    holder.pendingTask = null;
                    return;
                }
                return;
            case 7:
                ActivityCallbacks.dispatch((ActivityCallbacks) this.payload);
                return;
            case 8:
                OperationRunner operationRunner = (OperationRunner) this.payload;
                Intrinsics.checkNotNullParameter(operationRunner, "this$0");
                // Restarts the runner with a null argument.
                operationRunner.run(null);
                return;
            case 9:
                SerialTaskQueue taskQueue = (SerialTaskQueue) this.payload;
                Executor executor = taskQueue.executor;
                ConcurrentLinkedQueue<Runnable> concurrentLinkedQueue = taskQueue.tasks;
                AtomicBoolean atomicBoolean = taskQueue.running;
                // compareAndSet lets only one drain run at a time. A runner that finds the flag
                // already set returns at once and leaves its task queued for the active runner's
                // repost.
                if (atomicBoolean.compareAndSet(false, true)) {
                    try {
                        // Each run executes at most one queued task, so tasks run one per executor
                        // hop, in queue order.
                        Runnable poll = concurrentLinkedQueue.poll();
                        if (poll != null) {
                            poll.run();
                        }
                        return;
                    } finally {
                        atomicBoolean.set(false);
                        if (!concurrentLinkedQueue.isEmpty()) {
                            executor.execute(new TaskRunner(9, taskQueue));
                        }
                    }
                } else {
                    return;
                }
            case 10:
                ((EngineLoader) ((LoaderTask) this.payload).loader).flutterJni.prefetchDefaultFontManager();
                return;
            case 11:
                ((PlatformViewsController) this.payload).finishFrame(false);
                return;
            case 12:
                return;
            default:
                InstanceManager manager = (InstanceManager) this.payload;
                // Once the manager is stopped, the cleanup loop ends and is not scheduled again.
                if (!manager.stopped) {
                    while (true) {
                        // Each polled key is a weak reference the garbage collector has cleared.
                        // The loop drains all of them, then schedules the next pass after
                        // clearDelay.
                        WeakReferenceKey key = (WeakReferenceKey) manager.referenceQueue.poll();
                        if (key == null) {
                            manager.handler.postDelayed(manager.releaseTask, manager.clearDelay);
                            return;
                        }
                        Long l = manager.weakReferencesToIds.remove(key);
                        // Keys with no recorded id are skipped. For a known id, both instance maps
                        // drop it, and a removeStrongReference message carrying the id is sent,
                        // with a ChannelDispatcher of kind 27 handling the reply.
                        if (l != null) {
                            manager.strongInstances.remove(l);
                            manager.weakInstances.remove(l);
                            ApiRegistrar registrar = (ApiRegistrar) manager.registrarHolder.registrar;
                            ReferenceRemoval removal = new ReferenceRemoval(l.longValue());
                            new BasicChannel(registrar.messenger,
                                    "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                                    (Codec) ApiRegistrar.codec.getValue(), null, 17).send(Collections.singletonList(l), new ChannelDispatcher(27, removal));
                        }
                    }
                } else {
                    return;
                }
        }
    }

    /**
     * Builds kind 8; only the runner is kept, and the operation argument is not stored.
     */
    public TaskRunner(OperationRunner operationRunner, Operation operation) {
        this.kind = 8;
        this.payload = operationRunner;
    }
}
