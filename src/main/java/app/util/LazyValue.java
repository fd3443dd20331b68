/*
 * Computes a value on first request and caches it. Double-checked locking on the volatile _value
 * lets later reads skip the lock.
 */
package app.util;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class LazyValue implements Serializable {
    /**
     * The UninitializedValue marker stands for "not computed yet", which lets null be a valid
     * cached result.
     */
    public volatile Object _value = UninitializedValue.INSTANCE;
    public Function0 initializer;
    public final Object lock = this;

    public LazyValue(Function0 function0) {
        this.initializer = function0;
    }

    public final Object getValue() {
        Object obj = this._value;
        if (obj != UninitializedValue.INSTANCE) {
            return obj;
        }
        synchronized (this.lock) {
            obj = this._value;
            if (obj == UninitializedValue.INSTANCE) {
                Function0 function0 = this.initializer;
                Intrinsics.checkNotNull(function0);
                obj = function0.invoke();
                this._value = obj;
                // Dropping the initializer after success lets it be garbage collected. If invoke
                // throws, _value stays unset and the next call tries again.
                this.initializer = null;
            }
        }
        return obj;
    }

    public final String toString() {
        // Never triggers computation; an unset value is reported as text instead.
        if (this._value != UninitializedValue.INSTANCE) {
            return String.valueOf(getValue());
        }
        return "Lazy value not initialized yet.";
    }
}
