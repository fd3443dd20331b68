// Stand-in for the event-log transport library (served by no registry here).
package json;

import java.util.Map;

/** The encoders of a JSON encoder, by the class they write. */
public final class EncoderConfig {
    /** Gives the fields of an object, which are encoded in turn. */
    public interface ObjectEncoder {
        Map<String, Object> fields(Object value);
    }

    /** Gives the plain value (string, number or boolean) that stands for a value. */
    public interface ValueEncoder {
        Object encode(Object value);
    }

    public final Map<Class<?>, ObjectEncoder> objectEncoders;
    public final Map<Class<?>, ValueEncoder> valueEncoders;
    public final ObjectEncoder fallbackEncoder;
    public final boolean ignoreNulls;

    public EncoderConfig(Map<Class<?>, ObjectEncoder> objectEncoders, Map<Class<?>, ValueEncoder> valueEncoders,
            ObjectEncoder fallbackEncoder, boolean ignoreNulls) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNulls = ignoreNulls;
    }
}
