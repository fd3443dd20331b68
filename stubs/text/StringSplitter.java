// Stand-in for a Kotlin stdlib or coroutines helper whose shape kotlin-stdlib does not have.
package text;

import java.util.List;

import kotlin.text.StringsKt;

/** split with the defaults filled in (no ignoring case, no limit), handed on to kotlin-stdlib. */
public final class StringSplitter {
    private StringSplitter() {
    }

    public static List<String> split(String text, String[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }
}
