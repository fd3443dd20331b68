// Stand-in for a Kotlin stdlib or coroutines helper whose shape kotlin-stdlib does not have.
package collections;

import app.util.Pair;

import java.util.Map;

import kotlin.collections.MapsKt;

/** mapOf over the project's own Pair, handed on to kotlin-stdlib. */
public final class Maps {
    private Maps() {
    }

    public static Map<Object, Object> mapOf(Pair[] pairs) {
        kotlin.Pair<?, ?>[] converted = new kotlin.Pair<?, ?>[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            converted[i] = new kotlin.Pair<>(pairs[i].first, pairs[i].second);
        }
        @SuppressWarnings("unchecked")
        Map<Object, Object> map = MapsKt.mapOf((kotlin.Pair<Object, Object>[]) converted);
        return map;
    }
}
