// Stand-in for the event-log transport library (served by no registry here).
package json;

import encoding.EncodingFailure;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Writes values as JSON to its writer through the encoders it is given. */
public final class JsonEncoderContext {
    public final Writer writer;
    private final Map<Class<?>, EncoderConfig.ObjectEncoder> objectEncoders;
    private final Map<Class<?>, EncoderConfig.ValueEncoder> valueEncoders;
    private final EncoderConfig.ObjectEncoder fallbackEncoder;
    private final boolean ignoreNulls;

    public JsonEncoderContext(Writer writer, Map<Class<?>, EncoderConfig.ObjectEncoder> objectEncoders,
            Map<Class<?>, EncoderConfig.ValueEncoder> valueEncoders, EncoderConfig.ObjectEncoder fallbackEncoder,
            boolean ignoreNulls) {
        this.writer = writer;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNulls = ignoreNulls;
    }

    public JsonEncoderContext add(Object value) throws IOException {
        // This stub turns the whole value into an org.json tree in memory and writes that tree's
        // text in one go. The library's encoder context instead streams each token through a JSON
        // writer while it walks the value.
        writer.write(String.valueOf(toJson(value)));
        return this;
    }

    public void close() throws IOException {
        writer.flush();
    }

    private Object toJson(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        EncoderConfig.ValueEncoder valueEncoder = valueEncoders.get(value.getClass());
        if (valueEncoder != null) {
            return valueEncoder.encode(value);
        }
        EncoderConfig.ObjectEncoder objectEncoder = objectEncoders.getOrDefault(value.getClass(), fallbackEncoder);
        Map<?, ?> fields = value instanceof Map ? (Map<?, ?>) value : null;
        if (fields == null && objectEncoder != null) {
            fields = objectEncoder.fields(value);
        }
        if (fields == null) {
            throw new EncodingFailure("Couldn't find encoder for type " + value.getClass().getCanonicalName());
        }
        JSONObject object = new JSONObject();
        for (Map.Entry<?, ?> field : fields.entrySet()) {
            if (field.getValue() != null || !ignoreNulls) {
                try {
                    object.put(String.valueOf(field.getKey()), toJson(field.getValue()));
                } catch (org.json.JSONException e) {
                    throw new EncodingFailure(e.getMessage());
                }
            }
        }
        return object;
    }
}
