// Stand-in for the webview plugin's pigeon bridge (served by no registry here).
package reporting;

import android.util.Log;

import app.util.Failure;
import app.util.Result;

import kotlin.jvm.functions.Function1;

import webview.ChannelError;

/** Fails a pigeon callback with a channel error. */
public final class ErrorReports {
    private ErrorReports() {
    }

    public static void reportError(ChannelError error, String apiName, Function1<Object, Object> callback) {
        Log.e("PigeonProxyApiRegistrar", apiName + ": " + error.code + " " + error.getMessage());
        callback.invoke(new Result(new Failure(error)));
    }

    public static void reportChannelError(String code, String message, String details, String apiName,
            Function1<Object, Object> callback) {
        reportError(new ChannelError(code, message, details), apiName, callback);
    }
}
