/*
 * Wraps a non-null throwable as the failed form of a Result value. Equality and hash follow the
 * wrapped throwable, so two Failures are equal only when their exceptions are equal under that
 * exception's own equals.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        // Rejecting null here lets hashCode and toString use the exception without checks.
        Intrinsics.checkNotNullParameter(exception, "exception");
        this.exception = exception;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof Failure) || !Intrinsics.areEqual(this.exception, ((Failure) obj).exception)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.exception.hashCode();
    }

    public final String toString() {
        return "Failure(" + this.exception + ')';
    }
}
