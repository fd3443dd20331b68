// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package calls;

import java.util.Map;

/** A method call: its name and its arguments, a map or null. */
public final class ChannelCall {
    public final String method;
    public final Object arguments;

    public ChannelCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }
}
