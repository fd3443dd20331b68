package com.ralrafen.roomvpn;

import binding.VpnServiceConnection;

import app.bridge.ResultReplyChannel;

import android.content.Intent;

import activity.FlutterActivity;

import messaging.MethodChannel;

import app.bridge.ChannelDispatcher;

import runtime.EngineHost;

/**
 * Host activity for the bundled Flutter app. It routes the VPN permission
 * result and keeps the VPN service bound while the activity is started.
 */
public final class MainActivity extends FlutterActivity {
    /**
     * Holds 0, assigned once in the static initializer; nothing in this class reads it.
     */
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    /**
     * Pending reply for the VPN permission request. Answered and cleared in
     * onActivityResult.
     */
    public ResultReplyChannel pendingPermission;

    /**
     * The bound VPN service, or null when no VPN service is bound.
     */
    public RoomVpnService service;

    /**
     * The MethodChannel of the interactive engine.
     */
    public MethodChannel engineChannel;

    /**
     * The ServiceConnection passed to bindService/unbindService. It must be the
     * same instance for both calls.
     */
    public final VpnServiceConnection connection =
        new VpnServiceConnection(1, this);

    /**
     * Forwards every result to the superclass first, so plugins still see request codes other than
     * the VPN one.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code of the VPN permission prompt.
        if (requestCode == 22096) {
            ResultReplyChannel pending = pendingPermission;
            if (pending != null) pending.success(resultCode == RESULT_OK);
            // Cleared after replying so a later result with the same code cannot answer the same
            // request twice.
            pendingPermission = null;
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running. A service that is only bound
        // is destroyed once every client unbinds.
        bindService(new Intent(this, RoomVpnService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    public final void onStop() {
        try {
            unbindService(connection);
        } catch (IllegalArgumentException ignored) {
            // Not registered — already unbound, or never bound.
        }
        // Cleared here because an explicit unbind does not deliver onServiceDisconnected.
        service = null;
        super.onStop();
    }

    /** Registers the UI's channel on the new engine and makes it the service's active channel. */
    @Override
    public final void configureFlutterEngine(EngineHost flutterEngine) {
        engineChannel = new MethodChannel(flutterEngine.engine.messenger, "com.ralrafen.roomvpn/vpn");
        engineChannel.setMethodCallHandler(new ChannelDispatcher(0, this));
        RoomVpnService.activeChannel = engineChannel;
    }

    @Override
    public final void cleanUpFlutterEngine(EngineHost flutterEngine) {
        if (RoomVpnService.activeChannel == engineChannel) {
            RoomVpnService.activeChannel = null;
        }
    }

}
