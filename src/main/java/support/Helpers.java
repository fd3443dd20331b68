package support;

import android.content.Context;
import android.content.SharedPreferences;

import base.BillingOutcome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The saved session, the one string that the UI stores so that a restart can bring the tunnel
 * back, and the conversions of billing results into the values sent to the UI.
 */
public final class Helpers {
    private static final String KEY = "session";

    private Helpers() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("roomvpn", Context.MODE_PRIVATE);
    }

    /** Stores the session and answers whether it was written. */
    public static boolean saveSession(Context context, String session) {
        return prefs(context).edit().putString(KEY, session).commit();
    }

    /** The saved session, or null when none is saved. */
    public static String currentSession(Context context) {
        return prefs(context).getString(KEY, null);
    }

    /** The session left behind by a tunnel that is gone; the same saved value. */
    public static String lostSession(Context context) {
        return currentSession(context);
    }

    public static void clearSession(Context context) {
        prefs(context).edit().remove(KEY).commit();
    }

    /** The reply value of a billing result: its response code and debug message. */
    public static List<Object> toBillingResponse(BillingOutcome outcome) {
        return Arrays.asList(outcome.responseCode, outcome.debugMessage);
    }

    public static List<Object> toPurchaseList(List<?> purchases) {
        return new ArrayList<>(purchases);
    }
}
