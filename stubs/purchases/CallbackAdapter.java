// Stand-in for the in-app purchase plugin and its billing library (served by no registry here).
package purchases;

import kotlin.jvm.functions.Function1;

/** Hands a call's result to its function. */
public final class CallbackAdapter {
    public final Function1<Object, Object> function;

    public CallbackAdapter(Function1<Object, Object> function, int kind) {
        this.function = function;
    }

    public void deliver(Object result) {
        function.invoke(result);
    }
}
