package binding;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.bridge.VpnBinder;

import com.ralrafen.roomvpn.MainActivity;
import com.ralrafen.roomvpn.RoomVpnService;

/**
 * Connection to RoomVpnService. Kind 1 keeps MainActivity.service up to date; kind 2 belongs to
 * TunnelGuardService and asks the service to reconnect, as a system restart of it would.
 */
public final class VpnServiceConnection implements ServiceConnection {
    public final int kind;
    public final Object owner;

    public VpnServiceConnection(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        RoomVpnService service = ((VpnBinder) binder).service;
        if (kind == 1) {
            ((MainActivity) owner).service = service;
        } else if (RoomVpnService.tunnelInterface == null && service.engine == null) {
            // The same check as onStartCommand: an existing tunnel or engine is not reconnected.
            service.reconnect(false);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        if (kind == 1) {
            ((MainActivity) owner).service = null;
        }
    }
}
