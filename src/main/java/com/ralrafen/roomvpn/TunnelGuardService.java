package com.ralrafen.roomvpn;

import binding.VpnServiceConnection;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import support.Helpers;

/**
 * Companion service started alongside the tunnel. When the system restarts
 * it (null intent) and a saved config exists, it binds the VPN service so
 * that service can reconnect.
 */
public final class TunnelGuardService extends Service {
    public boolean boundToVpn;

    public final VpnServiceConnection vpnConnection =
        new VpnServiceConnection(2, this);

    @Override
    public final void onDestroy() {
        if (boundToVpn) {
            // Cleared before unbinding, so a failed unbind is not retried.
            boundToVpn = false;
            try {
                unbindService(vpnConnection);
            } catch (final IllegalArgumentException ignored) {
                // Already unbound.
            }
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent means the system restarted this service.
        if (intent == null) {
            if (Helpers.currentSession(this) == null) {
                stopSelf();
                return START_NOT_STICKY;
            }
            Log.i("TunnelGuard", "restarted under a lost tunnel: asking the VPN service to reconnect");
            // Binds at most once per instance. When the bind fails, the guard stops instead of
            // staying sticky with nothing to do.
            if (!boundToVpn && !(boundToVpn = bindService(
                new Intent(this, RoomVpnService.class), vpnConnection, BIND_AUTO_CREATE
            ))) {
                stopSelf();
            }
        }
        // Starts with an intent only keep the guard sticky, so the system restarts it with a null
        // intent.
        return START_STICKY;
    }

    @Override
    public final IBinder onBind(final Intent intent) {
        // Not bindable; it is used only through startService and stopService.
        return null;
    }
}
