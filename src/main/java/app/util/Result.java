/*
 * Boxes either a success value or a Failure in one field. A Failure inside marks the failed case,
 * and anything else, including null, counts as success.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Result implements Serializable {
    public final Object value;

    public Result(Object value) {
        this.value = value;
    }

    /**
     * Takes the raw value rather than a Result, and returns the Failure's throwable, or null for
     * any success value.
     */
    public static final Throwable exceptionOrNull(Object value) {
        if (value instanceof Failure) {
            return ((Failure) value).exception;
        }
        return null;
    }

    public final boolean equals(Object obj) {
        return (obj instanceof Result) && Intrinsics.areEqual(this.value, ((Result) obj).value);
    }

    public final int hashCode() {
        Object obj = this.value;
        if (obj == null) {
            return 0;
        }
        return obj.hashCode();
    }

    public final String toString() {
        Object obj = this.value;
        if (obj instanceof Failure) {
            return ((Failure) obj).toString();
        }
        // Success values print as Success(x), while failures reuse Failure's form, for example
        // Failure(java.io.IOException).
        return "Success(" + obj + ')';
    }
}
