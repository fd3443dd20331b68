// Stand-in for Flutter's Android embedding (no registry serves it; the Dart side is played by tests).
package channel;

import calls.ChannelCall;

import java.util.Arrays;
import java.util.Collections;

/** A channel that carries method calls, with the method codec of its envelopes. */
public class CallChannel {
    /**
     * Calls pass as ChannelCall objects. A success envelope is a one-element list, an error
     * envelope a list of code, message and details; not implemented is a null reply.
     */
    public static final class MethodCodec {
        public Object encodeMethodCall(ChannelCall call) {
            return call;
        }

        public ChannelCall decodeMethodCall(Object message) {
            return (ChannelCall) message;
        }

        public Object encodeSuccess(Object result) {
            return Collections.singletonList(result);
        }

        public Object encodeError(String code, String message, Object details) {
            return Arrays.asList(code, message, details);
        }
    }

    public final MethodCodec codec = new MethodCodec();
}
