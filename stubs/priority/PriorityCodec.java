// Stand-in for the event-log transport library (served by no registry here).
package priority;

/** Maps stored priority values to priorities. */
public final class PriorityCodec {
    public enum Priority { DEFAULT, VERY_LOW, HIGHEST }

    private PriorityCodec() {
    }

    public static Priority fromValue(int value) {
        Priority[] all = Priority.values();
        if (value < 0 || value >= all.length) {
            throw new IllegalArgumentException("Unknown Priority for value " + value);
        }
        return all[value];
    }
}
