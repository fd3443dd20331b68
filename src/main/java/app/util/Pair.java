/*
 * Immutable two-value holder with null-tolerant value equality; CallbackFunction uses it to build
 * map entries for Maps.mapOf.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) obj;
        if (!Intrinsics.areEqual(this.first, pair.first)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.second, pair.second)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int i;
        int i2 = 0;
        Object obj = this.first;
        if (obj == null) {
            i = 0;
        } else {
            i = obj.hashCode();
        }
        // The hash is 31 * hash(first) + hash(second), with null counted as 0. For example, a null
        // first and a second hashing to 5 give 5.
        i *= 31;
        obj = this.second;
        if (obj != null) {
            i2 = obj.hashCode();
        }
        return i + i2;
    }

    public final String toString() {
        // Renders as (first, second); a null member prints as null, for example (a, null).
        return "(" + this.first + ", " + this.second + ')';
    }
}
