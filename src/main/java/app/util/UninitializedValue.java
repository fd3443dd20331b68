package app.util;

/**
 * Marks a LazyValue that has not computed its value yet.
 */
public final class UninitializedValue {
    public static final UninitializedValue INSTANCE = new UninitializedValue();

    private UninitializedValue() {
    }
}
