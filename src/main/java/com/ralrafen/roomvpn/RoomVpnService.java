/*
 * Runs the VPN tunnel as an Android VpnService: the system binds it for the VPN interface, and
 * other clients get the shared binder. establishTunnel builds the interface, publishes it and its
 * start time in static fields, goes foreground and starts the tunnel guard. closeTunnel,
 * stopEngine and shutdownService undo these steps, and teardown runs them in that order. A start
 * with no action, or with the VpnService action, reconnects through a headless engine running
 * vpnRestoreMain, but only when neither a tunnel nor an engine exists. The notification's
 * Disconnect action first asks Dart over a method channel, with a timeout task posted on the main
 * handler; MainActivity sets activeChannel to its UI channel.
 */
package com.ralrafen.roomvpn;

import compat.NotificationHelper;

import injection.AppContainer;

import app.bridge.ChannelDispatcher;
import app.bridge.ResultReplyChannel;
import app.bridge.SessionTimeoutTask;
import app.bridge.TaskRunner;
import app.bridge.VpnBinder;

import text.StringSplitter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import entrypoint.DartEntrypoint;

import loader.EnginePlugins;

import support.Helpers;

import runtime.EngineHost;

import io.flutter.plugin.platform.PlatformViewsController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import messaging.MethodChannel;

/**
 * The VPN side of the app: the TUN interface, the native engine library
 * (nativeInterfaceGone), the foreground service with its notification and
 * Disconnect action, the tunnel-guard companion and the reconnect engine
 * started when the service comes up on its own.
 */
public final class RoomVpnService extends VpnService {
    /**
     * Returned from onBind for every bind that does not carry the VpnService action.
     */
    public final VpnBinder binder = new VpnBinder(this);

    /**
     * Bound to the main looper, so the disconnect timeout and engine disposal both run on the main
     * thread whatever thread calls in.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The service-owned reconnect engine, or null when none is running. */
    public volatile EngineHost engine;

    /** The method channel of the service-owned engine. */
    public MethodChannel methodChannel;

    /**
     * Channel asked first when the user disconnects from the notification;
     * the service's own channel is the fallback.
     */
    public static volatile MethodChannel activeChannel;

    /** Status text; cleared when the tunnel closes. */
    public static volatile String statusText;

    /** Cleared to 0 when the tunnel closes. */
    public static volatile long tunnelUptime;

    /**
     * Both startForeground calls use this same id, so each showForeground replaces the one
     * notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * ACTION_STOP tears the service down, and ACTION_KEEP only marks it started; establishTunnel
     * sends ACTION_KEEP to a service that is bound but not started. ACTION_DISCONNECT is the
     * notification button.
     */
    public static final String ACTION_STOP = "com.ralrafen.roomvpn.STOP";
    public static final String ACTION_KEEP = "com.ralrafen.roomvpn.KEEP";
    public static final String ACTION_DISCONNECT = "com.ralrafen.roomvpn.DISCONNECT";

    /**
     * The open tunnel interface, or null while no tunnel is up.
     */
    public static volatile ParcelFileDescriptor tunnelInterface;

    /**
     * The live service instance, registered in onCreate and cleared in onDestroy.
     */
    public static volatile RoomVpnService instance;

    /**
     * Epoch millis when the current tunnel was established.
     */
    public static volatile long tunnelStartTime;

    /**
     * Whether the service has been started (as opposed to only bound).
     */
    public boolean serviceRunning;

    /**
     * Whether the current reconnect was triggered by a start carrying an
     * intent (always-on) rather than a restart with none.
     */
    public boolean alwaysOn;

    static {
        // A load failure is logged and not thrown, so the class still initializes; the native call
        // then fails later with UnsatisfiedLinkError, which isInterfaceGone catches.
        try {
            System.loadLibrary("vpn_client_api");
        } catch (final UnsatisfiedLinkError error) {
            Log.w("RoomVpnService", "engine library not loadable from the service: " + error.getMessage());
        }
    }

    /**
     * Call this only through isInterfaceGone, which turns a missing symbol into false.
     */
    private final native boolean nativeInterfaceGone();

    @Override
    public final IBinder onBind(final Intent intent) {
        // The system binds with the VpnService action; everyone else gets the shared binder.
        if (VpnService.SERVICE_INTERFACE.equals(intent != null ? intent.getAction() : null)) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Replaced by each new instance; onDestroy clears it only if it still points at this one.
        instance = this;
    }

    @Override
    public final void onDestroy() {
        // Same order as teardown: the engine is detached and the native library is queried before
        // the interface is closed, but the service is not stopped again.
        stopEngine();
        isInterfaceGone();
        closeTunnel();
        // A newer instance may already have registered itself, so only a matching reference is
        // cleared.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        Log.w("RoomVpnService", "the system revoked the VPN");
        // The system has taken the VPN away, so the engine, the tunnel, the guard and the
        // foreground state are all released.
        teardown();
    }

    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Set on every start command, even STOP, because any start makes the service a started
        // service; establishTunnel reads this to decide whether it must start itself.
        serviceRunning = true;
        final String action = intent == null ? null : intent.getAction();
        if (action != null) {
            switch (action) {
                case ACTION_KEEP:
                    // Sent by establishTunnel only to turn a bound-only service into a started
                    // one, so nothing else happens here.
                    return START_STICKY;
                case ACTION_STOP:
                    teardown();
                    return START_NOT_STICKY;
                // The VpnService action falls through to the reconnect logic below as a start with
                // an intent.
                case VpnService.SERVICE_INTERFACE:
                    break;
                case ACTION_DISCONNECT: {
                    // The UI engine's channel wins; the service-owned engine's channel is used
                    // only when no UI channel is registered.
                    MethodChannel channel = activeChannel;
                    if (channel == null) {
                        channel = methodChannel;
                    }
                    // With no tunnel, or no channel to ask, there is nothing to confirm, so the
                    // service is torn down at once.
                    if (tunnelInterface != null && channel != null) {
                        // Ask Dart to disconnect; the delayed task acts if no answer comes in time.
                        final long startTime = tunnelStartTime;
                        final SessionTimeoutTask timeout = new SessionTimeoutTask(startTime, this);
                        channel.invokeMethod("disconnectRequested", null, new ResultReplyChannel(this, timeout));
                        // The timeout task runs after five seconds on the main thread.
                        mainHandler.postDelayed(timeout, 5000L);
                        return START_NOT_STICKY;
                    }
                    teardown();
                    return START_NOT_STICKY;
                }
                default:
                    // An unknown action never triggers a reconnect; it only keeps the service
                    // sticky while a tunnel is open.
                    if (tunnelInterface != null) {
                        return START_STICKY;
                    }
                    return START_NOT_STICKY;
            }
        }
        // A start with an intent is taken as an always-on start; a null intent
        // is a restart by the system.
        final boolean likelyAlwaysOnStart = intent != null;
        // If a tunnel or an engine already exists, the start is a no-op that stays sticky, so
        // repeated starts never launch a second reconnect.
        if (tunnelInterface == null && engine == null) {
            // A system restart (null intent) with no saved session has nothing to restore, so the
            // service stops instead of reconnecting.
            if (!likelyAlwaysOnStart && Helpers.currentSession(this) == null) {
                shutdownService();
                return START_NOT_STICKY;
            }
            reconnect(likelyAlwaysOnStart);
            return START_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public final void onTaskRemoved(final Intent rootIntent) {
        // Nothing is torn down here, so swiping the app away leaves the tunnel and service
        // running.
        Log.i("RoomVpnService", "the app was removed from recent apps; the tunnel stays up");
    }

    /**
     * Asks the engine library whether its session ended with the interface.
     * A library without the symbol counts as "not gone".
     */
    public final boolean isInterfaceGone() {
        // The callers here ignore the result; the call is made for its log line and before the
        // interface is closed.
        try {
            final boolean gone = nativeInterfaceGone();
            if (gone) {
                Log.i("RoomVpnService", "engine session ended with the interface");
            }
            return gone;
        } catch (final UnsatisfiedLinkError error) {
            Log.w("RoomVpnService", "engine has no nativeInterfaceGone: " + error.getMessage());
            return false;
        }
    }

    /**
     * Builds and establishes the tunnel, returning its file descriptor, or -1
     * when the OS refuses.
     */
    public final int establishTunnel(
        final String address,
        final int prefix,
        final int mtu,
        final List<String> dns,
        final List<String> routes,
        final List<String> disallowedApps,
        final boolean notifyService
    ) {
        // With notifyService set, the service-owned engine is detached before the tunnel is
        // rebuilt.
        if (notifyService) {
            stopEngine();
        }
        // When an old tunnel exists, closeTunnel also clears the saved session, status text and
        // uptime, so a replacement starts from cleared state.
        isInterfaceGone();
        closeTunnel();

        final VpnService.Builder builder = new VpnService.Builder()
            .setSession("RoomVPN")
            .setMtu(mtu)
            .addAddress(address, prefix);
        if (routes.isEmpty()) {
            builder.addRoute("0.0.0.0", 0);
        } else {
            for (final String cidr : routes) {
                final List<String> parts = StringSplitter.split(cidr, new String[]{"/"});
                if (parts.size() == 2) {
                    final String suffix = parts.get(1);
                    // Parse the prefix length; anything that is not a valid int falls back to 32.
                    Integer prefixLength = null;
                    final int length = suffix.length();
                    if (length != 0) {
                        int index = 0;
                        boolean negative = false;
                        int limit = -Integer.MAX_VALUE;
                        boolean valid = true;
                        final char first = suffix.charAt(0);
                        // Both '+' and '-' sort below '0', so this branch handles signs; a lone
                        // sign or any other low character makes the suffix invalid.
                        if (first < '0') {
                            if (length == 1) {
                                valid = false;
                            } else if (first == '+') {
                                index = 1;
                            } else if (first == '-') {
                                negative = true;
                                limit = Integer.MIN_VALUE;
                                index = 1;
                            } else {
                                valid = false;
                            }
                        }
                        if (valid) {
                            // Accumulates negatively so the full int range parses without overflow.
                            int result = 0;
                            // Once result drops below this threshold, it is replaced once by limit
                            // / 10 and checked again; crossing it after that replacement fails.
                            int limitBeforeMultiply = -59652323;
                            while (index < length) {
                                // Any character that is not a decimal digit, for example in "8a",
                                // makes the whole suffix invalid, so the route gets 32.
                                final int digit = Character.digit(suffix.charAt(index), 10);
                                if (digit < 0) {
                                    valid = false;
                                    break;
                                }
                                if (result < limitBeforeMultiply) {
                                    if (limitBeforeMultiply != -59652323) {
                                        valid = false;
                                        break;
                                    }
                                    limitBeforeMultiply = limit / 10;
                                    if (result < limitBeforeMultiply) {
                                        valid = false;
                                        break;
                                    }
                                }
                                result *= 10;
                                // This checks that result*10 - digit would not pass limit. For
                                // "2147483648", the last step fails this check and the route falls
                                // back to 32.
                                if (result < limit + digit) {
                                    valid = false;
                                    break;
                                }
                                result -= digit;
                                index++;
                            }
                            if (valid) {
                                // For "24", result ends at -24 and the prefix becomes 24; for
                                // "-5", it becomes -5 and is passed on unchanged.
                                prefixLength = negative ? result : -result;
                            }
                        }
                    }
                    builder.addRoute(parts.get(0), prefixLength != null ? prefixLength.intValue() : 32);
                }
            }
        }
        // DNS servers are added in list order; an empty list adds none.
        for (final String server : dns) {
            builder.addDnsServer(server);
        }
        // The caller's exclusions plus those derived from this app's own package.
        final Collection<String> managedExclusions = Collections.singletonList(getPackageName());
        final List<String> toExclude = new ArrayList<>(disallowedApps.size() + managedExclusions.size());
        toExclude.addAll(disallowedApps);
        toExclude.addAll(managedExclusions);
        for (final String exclusion : toExclude) {
            // Each exclusion is tried on its own, so an unknown package name is logged and skipped
            // without stopping the rest or the tunnel.
            try {
                builder.addDisallowedApplication(exclusion);
            } catch (final Exception error) {
                Log.w("RoomVpnService", "cannot exclude " + exclusion + " from the tunnel: " + error.getMessage());
            }
        }
        ParcelFileDescriptor descriptor = null;
        try {
            // establish returns null when the app is not prepared as the VPN, and it may also
            // throw; both cases end in -1 below.
            descriptor = builder.establish();
        } catch (final Exception error) {
            Log.e("RoomVpnService", "establish failed: " + error.getMessage());
        }
        if (descriptor == null) {
            Log.e("RoomVpnService", "the OS refused to establish the tunnel (permission not granted?)");
            return -1;
        }
        // The interface and start time are published only after a successful establish, so readers
        // never see a half-built tunnel.
        tunnelInterface = descriptor;
        tunnelStartTime = System.currentTimeMillis();
        showForeground("Connected");
        // A service that is only bound is destroyed when its last client unbinds, so it starts
        // itself with ACTION_KEEP; that start command then sets serviceRunning.
        if (!serviceRunning) {
            try {
                startService(new Intent(this, RoomVpnService.class).setAction(ACTION_KEEP));
            } catch (final Exception error) {
                Log.w("RoomVpnService", "could not mark the VPN service started: " + error.getMessage());
            }
        }
        try {
            startService(new Intent(this, TunnelGuardService.class));
        } catch (final Exception error) {
            Log.w("TunnelGuard", "could not start the tunnel guard: " + error.getMessage());
        }
        // The descriptor stays owned by tunnelInterface and is closed in closeTunnel; the caller
        // gets only the raw fd number.
        return descriptor.getFd();
    }

    /** The persistent notification, with a Disconnect action. */
    public final Notification buildNotification(final String text) {
        // Request codes 0 and 1 keep the open-app and disconnect intents distinct, and
        // FLAG_UPDATE_CURRENT refreshes their extras on rebuild.
        final PendingIntent openApp = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final PendingIntent disconnect = PendingIntent.getService(this, 1,
            new Intent(this, RoomVpnService.class).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // On Android O and later, the builder comes from NotificationHelper; older releases use
        // the plain constructor.
        final Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationHelper.newBuilder(this)
                : new Notification.Builder(this))
            .setContentTitle("RoomVPN")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(openApp)
            .setOngoing(true);
        final Icon icon = Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel);
        // setOnlyAlertOnce keeps later status updates under the same id from sounding or vibrating
        // again.
        return builder.addAction(new Notification.Action.Builder(icon, "Disconnect", disconnect).build())
            .setOnlyAlertOnce(true)
            .build();
    }

    /**
     * Goes foreground with the given status text. A failed start is logged
     * instead of taking the caller down.
     */
    public final void showForeground(final String text) {
        // Notification channels exist only from Android O, and the channel is registered before
        // startForeground posts to it; a missing NotificationManager skips registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.ensureChannel();
            final NotificationChannel channel = NotificationHelper.createChannel();
            final NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
        try {
            // Any failure to go foreground is swallowed, so establishTunnel still returns the fd
            // and reconnect still proceeds.
            startForeground(NOTIFICATION_ID, buildNotification(text));
        } catch (final Exception error) {
            Log.w("RoomVpnService", "could not go foreground: " + error.getMessage());
        }
    }

    /**
     * Starts a service-owned engine running the "vpnRestoreMain" entrypoint,
     * which reconnects without the UI.
     */
    public final void reconnect(final boolean fromOsStart) {
        Log.i("RoomVpnService", fromOsStart
            ? "always-on VPN: connecting with no screen open"
            : "restarted under a lost tunnel: reconnecting");
        // Goes foreground before any engine work, so the notification shows while the Dart side
        // reconnects.
        showForeground("Reconnecting\u2026");
        // The flag is recorded before the engine starts, so it is set by the time the restore
        // entrypoint runs.
        alwaysOn = fromOsStart;
        try {
            final EnginePlugins plugins = (EnginePlugins) AppContainer.get().plugins;
            // The plugin loader is initialized and configured with the application context before
            // the engine is created.
            plugins.initialize(getApplicationContext());
            plugins.configure(getApplicationContext(), null);
            final EngineHost engineHost = new EngineHost(
                getApplicationContext(),
                null,
                new PlatformViewsController(),
                true,
                false
            );
            final MethodChannel channel = new MethodChannel(
                engineHost.engine.messenger,
                "com.ralrafen.roomvpn/vpn"
            );
            // Mode 1 with this service as target, where MainActivity passes mode 0 and itself.
            channel.setMethodCallHandler(new ChannelDispatcher(1, this));
            // The fields are set before the entrypoint runs, so if execution throws, stopEngine in
            // the catch still finds and detaches this engine.
            engine = engineHost;
            methodChannel = channel;
            // Runs the vpnRestoreMain function from the library path named in the loader config,
            // not the app's normal main.
            engineHost.engine.executeDartEntrypoint(
                new DartEntrypoint(plugins.config.entrypointName, "vpnRestoreMain"),
                null
            );
        } catch (final Exception error) {
            // Any startup failure undoes the partial engine and stops the service, leaving no
            // foreground notification behind.
            Log.e("RoomVpnService", "could not start the reconnect: " + error.getMessage());
            stopEngine();
            shutdownService();
        }
    }

    public final void closeTunnel() {
        // Reads the field once, so a second call, or a call with no tunnel, returns without
        // touching the saved session.
        final ParcelFileDescriptor descriptor = tunnelInterface;
        if (descriptor == null) {
            return;
        }
        // The field is cleared before close, so concurrent readers see no tunnel rather than a
        // closing one.
        tunnelInterface = null;
        statusText = null;
        tunnelUptime = 0L;
        Helpers.clearSession(this);
        try {
            descriptor.close();
        } catch (final Exception error) {
            Log.w("RoomVpnService", "closing the tunnel interface: " + error.getMessage());
        }
    }

    /**
     * Detaches the service-owned engine and its channel handler, then hands
     * the engine to the main thread.
     */
    public final void stopEngine() {
        // Returns early when no engine is stored, so the many callers can call this
        // unconditionally.
        final EngineHost engineToClose = engine;
        if (engineToClose == null) {
            return;
        }
        engine = null;
        final MethodChannel channel = methodChannel;
        if (channel != null) {
            // The handler is detached first, so calls still in flight from the dying engine no
            // longer reach this service.
            channel.setMethodCallHandler(null);
        }
        methodChannel = null;
        mainHandler.post(new TaskRunner(0, engineToClose));
    }

    public final void shutdownService() {
        // Cleared so a later establishTunnel on this instance marks the service started again with
        // ACTION_KEEP.
        serviceRunning = false;
        try {
            stopService(new Intent(this, TunnelGuardService.class));
        } catch (final Exception error) {
            Log.w("TunnelGuard", "could not stop the tunnel guard: " + error.getMessage());
        }
        // Passing true also removes the notification, then stopSelf ends the started state.
        stopForeground(true);
        stopSelf();
    }

    public final void teardown() {
        // The order matters: the engine is detached before the tunnel closes, and the native query
        // runs while the interface is still open.
        stopEngine();
        isInterfaceGone();
        closeTunnel();
        shutdownService();
    }
}
