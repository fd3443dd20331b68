/*
 * Supplies stateless one-argument functions for package queries, coroutine setup, file
 * coordination, preference dumps and billing-callback error logging. Unlike CallbackFunction it
 * carries no target. Each case therefore works only from its argument, and the kind fixed at
 * construction picks the case that invoke runs. Several kinds ignore their argument and return a
 * constant, such as a random number, an empty list or null.
 */
package app.bridge;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.util.Log;

import app.util.UnitValue;

import billing.CallResult;

import kotlin.collections.EmptyList;

import kotlin.coroutines.CoroutineContext;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import preferences.PreferenceKey;

import kotlin.random.Random;

import kotlinx.coroutines.CoroutineDispatcher;

import store.FileCoordinator;

// Single-argument callbacks; the kind selects which one runs.
public final class ConfigMapper implements Function1 {
    /**
     * Selects the case in invoke; 11, 12, 13 and any value outside 0 to 13 yield null.
     */
    public final int kind;

    public ConfigMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                ResolveInfo resolveInfo = (ResolveInfo) obj;
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                // activityInfo is null for resolve results that are not activities, so kind 0 maps
                // them to null instead of throwing.
                if (activityInfo != null) {
                    return activityInfo.applicationInfo;
                }
                return null;
            }
            case 1: {
                ApplicationInfo applicationInfo = (ApplicationInfo) obj;
                Intrinsics.checkNotNullParameter(applicationInfo, "it");
                // Reduces an application to its package name, the same value CallbackFunction kind
                // 0 compares.
                return applicationInfo.packageName;
            }
            case 2:
                // The argument is ignored, and the sum uses int arithmetic, so large random values
                // wrap: 2147483647 + 65536 gives -2147418113.
                return Random.Default.nextInt() + 65536;
            case 3:
                // Kind 3 is a null test, returned as a boxed Boolean.
                return obj == null;
            case 4: {
                CoroutineContext.Element element = (CoroutineContext.Element) obj;
                // Kind 4 narrows a context element to a CoroutineDispatcher. Any other maps to
                // null.
                return element instanceof CoroutineDispatcher ? (CoroutineDispatcher) element : null;
            }
            case 5: {
                File file = (File) obj;
                try {
                    // The canonical path resolves relative segments and links, so two File objects
                    // naming the same file produce coordinators with the same path string.
                    String absolutePath = file.getCanonicalFile().getAbsolutePath();
                    return new FileCoordinator(absolutePath);
                } catch (IOException e) {
                    // The caller sees the original IOException, not a wrapper.
                    throw sneakyThrow(e);
                }
            }
            case 6:
                // Ignores its argument and returns Kotlin's shared empty list.
                return EmptyList.INSTANCE;
            case 7: {
                Map.Entry entry = (Map.Entry) obj;
                Intrinsics.checkNotNullParameter(entry, "entry");
                Object value = entry.getValue();
                String text;
                // String.valueOf on an array prints only a type-and-hash string, so byte arrays
                // are expanded element by element instead.
                if (value instanceof byte[]) {
                    byte[] bytes = (byte[]) value;
                    StringBuilder builder = new StringBuilder();
                    builder.append("[");
                    int count = 0;
                    for (byte b : bytes) {
                        // The counter puts a separator before every element but the first: bytes
                        // {1, -2} render as "[1, -2]", and an empty array renders as "[]".
                        if (++count > 1) {
                            builder.append(", ");
                        }
                        builder.append(String.valueOf(b));
                    }
                    builder.append("]");
                    text = builder.toString();
                } else {
                    text = String.valueOf(entry.getValue());
                }
                // Each entry becomes an indented line; for example, a key named volume with value
                // 3 gives "  volume = 3". A key that is not a PreferenceKey fails the cast.
                return "  " + ((PreferenceKey) entry.getKey()).name + " = " + text;
            }
            case 8:
                // Kinds 8 to 10 only log a failure carried in the CallResult, each under its own
                // handler label. A result whose exception is null is dropped silently, and all
                // three return Unit.
                Throwable th = ((CallResult) obj).exception;
                if (th != null) {
                    Log.e("IN_APP_PURCHASE", "userSelectedalternativeBilling handler error: " + th);
                }
                return UnitValue.INSTANCE;
            case 9:
                Throwable th2 = ((CallResult) obj).exception;
                if (th2 != null) {
                    Log.e("IN_APP_PURCHASE", "onBillingServiceDisconnected handler error: " + th2);
                }
                return UnitValue.INSTANCE;
            case 10:
                Throwable th3 = ((CallResult) obj).exception;
                if (th3 != null) {
                    Log.e("IN_APP_PURCHASE", "onPurchaseUpdated handler error: " + th3);
                }
                return UnitValue.INSTANCE;
            case 11:
                return null;
            case 12:
                return null;
            case 13:
                return null;
            default:
                return null;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable passes through unchanged.
        // The RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
