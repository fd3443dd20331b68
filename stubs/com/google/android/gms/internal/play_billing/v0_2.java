// Stand-in for a helper class of the billing, webview and transport libraries: one-element lists, failures, logging.
package com.google.android.gms.internal.play_billing;

import android.util.Log;

import app.util.Failure;

import java.util.Collections;
import java.util.List;

import webview.ChannelError;

public final class v0_2 {
    private v0_2() {
    }

    /** A list of the one value. */
    public static List<Object> v(Object value) {
        return Collections.singletonList(value);
    }

    /** A failure result for the channel error. */
    public static Object h(ChannelError error) {
        return new Failure(error);
    }

    /** The log tag for the name. */
    public static String t(String name) {
        return name;
    }

    /** Logs an error with its cause. */
    public static void n(String tag, String message, Throwable cause) {
        Log.e(t(tag), message, cause);
    }

    /** Logs a debug line formatted with the value. */
    public static void k(String tag, String format, Object value) {
        Log.d(t(tag), String.format(format, value));
    }
}
