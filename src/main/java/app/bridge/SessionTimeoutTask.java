/*
 * Ends a VPN session from the service if the app has left it open, and does nothing when the
 * session this task was made for is already gone.
 */
package app.bridge;

import android.util.Log;

import com.ralrafen.roomvpn.RoomVpnService;

public final class SessionTimeoutTask implements Runnable {
    public final RoomVpnService service;
    public final long sessionId;

    public SessionTimeoutTask(long sessionId, RoomVpnService service) {
        this.sessionId = sessionId;
        this.service = service;
    }

    @Override
    public final void run() {
        // A start-time mismatch means a newer session replaced this one, so a stale task never
        // tears down the current session.
        if (RoomVpnService.tunnelInterface != null && RoomVpnService.tunnelStartTime == sessionId) {
            Log.w("RoomVpnService", "the app did not end the session; ending it from the service");
            service.teardown();
        }
    }
}
