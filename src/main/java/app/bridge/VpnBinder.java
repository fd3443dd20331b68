/*
 * Returned when binding to RoomVpnService; local clients read the service field to call the
 * service directly.
 */
package app.bridge;

import android.os.Binder;

import com.ralrafen.roomvpn.RoomVpnService;

public final class VpnBinder extends Binder {
    public final RoomVpnService service;

    public VpnBinder(RoomVpnService roomVpnService) {
        this.service = roomVpnService;
    }
}
