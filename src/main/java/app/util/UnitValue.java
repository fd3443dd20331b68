package app.util;

/**
 * The single value returned by callbacks that have no result.
 */
public final class UnitValue {
    public static final UnitValue INSTANCE = new UnitValue();

    private UnitValue() {
    }
}
