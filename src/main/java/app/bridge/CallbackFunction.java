/*
 * Adapts several one-argument callbacks to Kotlin's Function1, so one class can serve as an app
 * filter, an app-info mapper, an error forwarder or a cleanup hook. The constructor stores a kind
 * and a target. invoke then casts both the target and its argument to the types that kind expects,
 * so a mismatched pair fails with ClassCastException at call time. The error kinds pass their work
 * to the controller's executor instead of handling it on the calling thread. The remaining kinds
 * return UnitValue.INSTANCE as their Kotlin Unit result.
 */
package app.bridge;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.util.LazyValue;
import app.util.Pair;
import app.util.UninitializedValue;
import app.util.UnitValue;

import collections.Maps;

import com.ralrafen.roomvpn.MainActivity;

import credentials.CredentialException;

import framework.FrameworkController;
import framework.FrameworkErrorTask;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import services.ServicesController;
import services.ServicesErrorTask;

import store.FileStore;
import store.FinalState;
import store.StoreConnection;

import kotlinx.coroutines.sync.Mutex;

import sync.LockWaiter;

// Single-argument callbacks bound to a target; the kind selects which one runs.
public final class CallbackFunction implements Function1 {
    /**
     * Kinds 0 to 4 pick a case. Any other value, including 5, treats the target as a Mutex.
     */
    public final int kind;
    /**
     * The object the selected case acts on; the cast inside each case fixes its required type.
     */
    public final Object target;

    public CallbackFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.kind;
        Object obj2 = this.target;
        switch (i) {
            case 0: {
                MainActivity mainActivity = (MainActivity) obj2;
                ApplicationInfo applicationInfo = (ApplicationInfo) obj;
                Intrinsics.checkNotNullParameter(applicationInfo, "it");
                // Kind 0 is a predicate: it yields true for every application whose package
                // differs from this activity's own, so a filter using it drops only the running
                // app.
                if (!Intrinsics.areEqual(applicationInfo.packageName, mainActivity.getPackageName())) {
                    return true;
                }
                return false;
            }
            case 1: {
                PackageManager packageManager = (PackageManager) obj2;
                ApplicationInfo applicationInfo2 = (ApplicationInfo) obj;
                Intrinsics.checkNotNullParameter(applicationInfo2, "info");
                // Kind 1: "system" is true for
                // system apps. The label comes from the bound PackageManager.
                return Maps.mapOf(new Pair[] {new Pair("package", applicationInfo2.packageName), new Pair("name", packageManager.getApplicationLabel(applicationInfo2).toString()), new Pair("system", Boolean.valueOf((applicationInfo2.flags & ApplicationInfo.FLAG_SYSTEM) != 0))});
            }
            case 2:
                FrameworkController frameworkController = (FrameworkController) obj2;
                CredentialException frameworkError = (CredentialException) obj;
                Intrinsics.checkNotNullParameter(frameworkError, "e");
                // The error is not handled here; a FrameworkErrorTask built with flag 1 carries it
                // to the controller's executor.
                frameworkController.getExecutor().execute(new FrameworkErrorTask(frameworkController, frameworkError, 1));
                return UnitValue.INSTANCE;
            case 3:
                ServicesController servicesController = (ServicesController) obj2;
                CredentialException servicesError = (CredentialException) obj;
                Intrinsics.checkNotNullParameter(servicesError, "e");
                // Same hand-off as kind 2, but through the services controller and with flag 0.
                servicesController.getExecutor().execute(new ServicesErrorTask(servicesController, servicesError, 0));
                return UnitValue.INSTANCE;
            case 4:
                FileStore store = (FileStore) obj2;
                Throwable th = (Throwable) obj;
                // A null cause means normal completion, so FinalState is recorded only when a
                // throwable arrived.
                if (th != null) {
                    store.state.setValue(new FinalState(th));
                }
                LazyValue lazy = store.connection;
                // Comparing the raw field with the uninitialized marker avoids calling getValue,
                // which would create a connection only to close it again.
                if (lazy._value != UninitializedValue.INSTANCE) {
                    ((StoreConnection) lazy.getValue()).close();
                }
                return UnitValue.INSTANCE;
            default:
                Mutex lock = (Mutex) obj2;
                Throwable th2 = (Throwable) obj;
                // The argument is ignored, so the lock is released with no owner token whether the
                // awaited work finished or failed.
                lock.unlock(null);
                return UnitValue.INSTANCE;
        }
    }

    /**
     * Fixes kind to 5, which reaches the default case, and keeps only the lock as the target.
     */
    public CallbackFunction(Mutex lock, LockWaiter waiter) {
        this.kind = 5;
        this.target = lock;
    }
}
