/*
 * Runs MainActivity, RoomVpnService and TunnelGuardService end to end under Robolectric, playing
 * both the UI and the service's restore engine over the method channel through the Dart helper.
 * ShadowVpnBuilder records what each established tunnel was built with. The tunnel, instance,
 * active channel and builder refusal are process-wide and would leak into the next test, so
 * resetVpn runs after each one. The tests cover consent, establishing the tunnel, the
 * notification, stopping, listing apps, battery settings, the delayed disconnect, always-on
 * restore and the guard's reconnect after a restart.
 */
package com.ralrafen.roomvpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.VpnService
import android.os.PowerManager
import app.bridge.VpnBinder
import host.ShadowVpnBuilder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import support.Helpers

@RunWith(RobolectricTestRunner::class)
class VpnAppTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val tunnel = mapOf("routes" to listOf("10.1.0.0/16", "192.168.5.0/24", "8.8.8.8/x"),
        "dns" to listOf("10.1.0.53"), "disallowed" to listOf("org.example.browser", "org.example.missing"))

    /**
     * Clears the static tunnel, instance, channel and builder-refusal state so that one test
     * cannot leave a tunnel open for the next.
     */
    @After
    fun clear() = resetVpn()

    private fun text(n: Notification) = n.extras.getString(Notification.EXTRA_TEXT)

    /**
     * Robolectric removes each service start it returns, so successive calls read successive
     * starts.
     */
    private fun startedService() = shadowOf(app).nextStartedService

    @Test
    fun engineAndChannelComeWithTheActivity() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val ui = controller.get().ui
        // Setting up the activity makes its engine channel the service's active channel, and
        // destroying the activity clears it again.
        assertEquals(controller.get().engineChannel, RoomVpnService.activeChannel)
        assertEquals(listOf(false), ui.call("isRunning"))
        // An unknown method gets the not-implemented envelope, null, and so does a channel with no
        // handler.
        assertNull(ui.call("noSuchMethod"))
        assertNull(ui.call("isRunning", channel = "elsewhere"))
        controller.destroy()
        assertNull(RoomVpnService.activeChannel)
    }

    @Test
    fun prepareAsksForConsentOnce() {
        // When consent is already granted, prepare answers true at once.
        assertEquals(true, launch().ui.value("prepare"))
        resetVpn()
        val activity = launch(consent = false)
        val first = activity.ui.send("prepare")
        // Without consent, prepare starts the system consent activity under the activity's request
        // code.
        val consent = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.requestCode == 22096 }
        val second = activity.ui.send("prepare")
        // The first prepare has been answered false by the time the second is pending; the OK
        // result then answers the second with true.
        assertEquals(listOf(listOf(false)), first)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(true)), second)
        val third = activity.ui.send("prepare")
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(false)), third)
        // A cancelled result answers false and leaves no permission request pending.
        assertNull(activity.pendingPermission)
    }

    @Test
    fun establishRefusedWithoutConsentOrBinding() {
        assertEquals("NO_PERMISSION", (launch(consent = false).ui.call("establish") as List<*>)[0])
        val activity = launch()
        activity.service = null
        // A missing service binding answers NOT_BOUND and starts a new bind, which sets the
        // service again.
        assertEquals("NOT_BOUND", (activity.ui.call("establish") as List<*>)[0])
        assertNotNull(activity.service)
        ShadowVpnBuilder.refusing = true
        // When the builder refuses, establish answers ESTABLISH_FAILED.
        assertEquals("ESTABLISH_FAILED", (activity.ui.call("establish") as List<*>)[0])
    }

    @Test
    fun establishBuildsTheTunnelAndGoesForeground() {
        // Only the browser is installed, so the missing package is skipped and the app's own
        // package is added to the disallowed list.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.browser" })
        val activity = launch()
        shadowOf(app).clearStartedServices()
        // Without a prefix the address gets /32, and establish answers the tunnel's file
        // descriptor number.
        val fd = activity.ui.value("establish", tunnel + ("address" to "10.1.0.2"))
        assertEquals(RoomVpnService.tunnelInterface.fd, fd)
        with(ShadowVpnBuilder.last) {
            assertEquals(listOf("10.1.0.2/32"), addresses)
            assertEquals(listOf("10.1.0.0/16", "192.168.5.0/24", "8.8.8.8/32"), routes)
            assertEquals(listOf("10.1.0.53"), dnsServers)
            assertEquals(listOf("org.example.browser", app.packageName), disallowedApps)
            // 1500 is the MTU used when the call gives none.
            assertEquals(1500, mtu)
        }
        val notification = shadowOf(activity.service).lastForegroundNotification
        assertEquals("Connected", text(notification))
        assertEquals("Disconnect", notification.actions.single().title)
        // Establishing starts two services in order: the VPN service with ACTION_KEEP, then
        // TunnelGuardService.
        assertEquals(RoomVpnService.ACTION_KEEP, startedService().action)
        assertEquals(TunnelGuardService::class.java.name, startedService().component!!.className)
    }

    @Test
    fun statusSessionNotificationAndStop() {
        val ui = launch().ui
        assertEquals(true, ui.value("saveSession", mapOf("session" to "room-1")))
        ui.call("establish", tunnel)
        // While the tunnel runs, a saved session is not reported as lost.
        assertEquals(false, ui.value("takeLostSession"))
        assertEquals(mapOf("running" to true, "startedAtMs" to RoomVpnService.tunnelStartTime, "session" to "room-1"),
            ui.value("tunnelStatus"))
        assertTrue(RoomVpnService.tunnelStartTime > 0)
        ui.call("updateNotification", mapOf("text" to "Up 5 min"))
        val manager = app.getSystemService(NotificationManager::class.java)
        // updateNotification rewrites the text of notification 1 in place.
        assertEquals("Up 5 min", text(shadowOf(manager).getNotification(1)))
        val descriptor = RoomVpnService.tunnelInterface
        shadowOf(app).clearStartedServices()
        assertEquals(listOf(null), ui.call("stop"))
        assertNull(RoomVpnService.tunnelInterface)
        // Stop closes the descriptor itself, so reading its fd afterwards throws.
        assertThrows(IllegalStateException::class.java) { descriptor.fd }
        assertEquals(RoomVpnService.ACTION_STOP, startedService().action)
        assertNull(Helpers.currentSession(app))
        // After stop, the session is cleared and the status reports not running, 0 and null.
        assertEquals(mapOf("running" to false, "startedAtMs" to 0L, "session" to null), ui.value("tunnelStatus"))
        assertEquals(false, ui.value("isRunning"))
    }

    @Test
    fun lostSessionIsTakenOnce() {
        val ui = launch().ui
        ui.call("saveSession", mapOf("session" to "room-2"))
        // With a saved session and no tunnel, the first take answers true and consumes the
        // session, so the second answers false.
        assertEquals(true, ui.value("takeLostSession"))
        assertEquals(false, ui.value("takeLostSession"))
    }

    @Test
    fun listAppsAndBattery() {
        val pm = shadowOf(app.packageManager)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // The launcher list repeats "org.zed" and includes the app itself.
        for ((pkg, label) in listOf("org.zed" to "Zed", "android.sys" to "Sys", "org.alpha" to "Alpha", "org.zed" to "Zed", app.packageName to "Me")) {
            pm.addResolveInfoForIntent(launcher, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply {
                    packageName = pkg
                    applicationInfo = ApplicationInfo().apply {
                        packageName = pkg; nonLocalizedLabel = label; if (label == "Sys") flags = ApplicationInfo.FLAG_SYSTEM
                    }
                }
            })
        }
        val activity = launch()
        val ui = activity.ui
        val entry = { pkg: String, name: String, system: Boolean -> mapOf("package" to pkg, "name" to name, "system" to system) }
        // Expected result: the app's own package left out, duplicates merged, entries sorted by
        // name, and "system" taken from FLAG_SYSTEM.
        assertEquals(listOf(entry("org.alpha", "Alpha", false), entry("android.sys", "Sys", true), entry("org.zed", "Zed", false)),
            ui.value("listApps"))
        assertEquals(true, ui.value("batteryRestricted"))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // The app counts as battery-restricted until it ignores battery optimizations.
        assertEquals(false, ui.value("batteryRestricted"))
        assertEquals(true, ui.value("openBatterySettings"))
        // openBatterySettings opens an activity with a "package:" URI for this app.
        assertEquals("package:" + app.packageName, shadowOf(activity).nextStartedActivity.dataString)
    }

    /**
     * Creates the service without binding and delivers the intent directly, as a system start
     * would.
     */
    private fun restoringService(intent: Intent?): RoomVpnService {
        val service = Robolectric.buildService(RoomVpnService::class.java).create().get()
        service.onStartCommand(intent, 0, 1)
        return service
    }

    @Test
    fun endEngineStopsTheServiceEngine() {
        val ui = launch().ui
        // A SERVICE_INTERFACE intent is what the system sends for an always-on start, and it gives
        // the service its own engine.
        val service = restoringService(Intent(VpnService.SERVICE_INTERFACE))
        val engine = service.engine
        // endEngine answers false, and the engine is destroyed and cleared only once the main
        // looper runs.
        assertEquals(false, ui.value("endEngine"))
        idle()
        assertNull(service.engine)
        assertTrue(engine.destroyed)
        val restoring = restoringService(Intent(VpnService.SERVICE_INTERFACE))
        val own = restoring.engine
        // The service's own engine can end itself through its own channel.
        assertEquals(false, Dart(own.engine.messenger).value("endEngine"))
        idle()
        assertNull(restoring.engine)
        assertTrue(own.destroyed)
    }

    @Test
    fun disconnectAsksTheUiFirst() {
        val activity = launch()
        val ui = activity.ui
        val service = activity.service
        // The UI agrees to every disconnect request.
        val asked = ui.answer { listOf(true) }
        ui.call("establish", tunnel)
        service.onStartCommand(Intent(RoomVpnService.ACTION_DISCONNECT), 0, 1)
        assertEquals(listOf("disconnectRequested"), asked)
        // The disconnect asks the UI first, and the tunnel stays up until 5 seconds of main-looper
        // time pass.
        assertNotNull(RoomVpnService.tunnelInterface)
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)
        assertNull(RoomVpnService.tunnelInterface)

        ui.call("establish", tunnel)
        service.onStartCommand(Intent(RoomVpnService.ACTION_DISCONNECT), 0, 1)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Establishing again within the delay is expected to keep the tunnel up after the
        // remaining time passes.
        ui.call("establish", tunnel)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNotNull(RoomVpnService.tunnelInterface)

        // A refusal, an error envelope or a not-implemented reply each close the tunnel at once.
        for (answer in listOf(listOf(false), listOf("E", "failed", null), null)) {
            ui.answer { answer }
            ui.call("establish", tunnel)
            service.onStartCommand(Intent(RoomVpnService.ACTION_DISCONNECT), 0, 1)
            assertNull(RoomVpnService.tunnelInterface)
        }
        // With no active channel there is nobody to ask, so the tunnel closes and the service
        // stops itself.
        RoomVpnService.activeChannel = null
        ui.call("establish", tunnel)
        service.onStartCommand(Intent(RoomVpnService.ACTION_DISCONNECT), 0, 1)
        assertNull(RoomVpnService.tunnelInterface)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun alwaysOnStartRestoresThroughTheServiceEngine() {
        val ui = launch().ui
        val restored = ui.answer { listOf(null) }
        Helpers.saveSession(app, "room-3")
        val service = restoringService(Intent(VpnService.SERVICE_INTERFACE))
        // An always-on start with a saved session starts the engine at vpnRestoreMain.
        assertEquals("vpnRestoreMain", service.engine.engine.entrypoint.functionName)
        val engine = Dart(service.engine.engine.messenger)
        // restoreStart hands the engine the saved session and the always-on flag.
        assertEquals(mapOf("session" to "room-3", "alwaysOn" to true), engine.value("restoreStart"))
        engine.call("restoreFinished", mapOf("connected" to true))
        // A connected restore is announced to the UI as tunnelRestored.
        assertEquals(listOf("tunnelRestored"), restored)
        engine.call("restoreFinished", mapOf("connected" to false))
        // A failed restore clears the session, stops the service and drops the engine.
        assertNull(Helpers.currentSession(app))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(service.engine)
    }

    @Test
    fun restartWithoutSavedSessionStops() {
        // A restart with a null intent and no saved session stops without starting an engine.
        val service = restoringService(null)
        assertNull(service.engine)
        assertTrue(shadowOf(service).isStoppedBySelf)
        Helpers.saveSession(app, "room-4")
        val noAction = Dart(restoringService(Intent()).engine.engine.messenger)
        // With a saved session, an intent without an action is expected to start a restore just as
        // an always-on start does.
        assertEquals(mapOf("session" to "room-4", "alwaysOn" to true), noAction.value("restoreStart"))
    }

    @Test
    fun serviceChannelAnswersAsWritten() {
        ShadowVpnService.setPrepareResult(null)
        Helpers.saveSession(app, "room-5")
        val engine = Dart(restoringService(null).engine.engine.messenger)
        assertEquals(true, engine.value("saveSession", mapOf("session" to "room-6")))
        assertEquals(true, engine.value("prepare"))
        // The service engine's channel establishes a tunnel and answers a positive fd.
        assertTrue(engine.value("establish", tunnel) as Int > 0)
        assertEquals(listOf("10.1.0.0/16", "192.168.5.0/24", "8.8.8.8/32"), ShadowVpnBuilder.last.routes)
        engine.call("updateNotification", mapOf("text" to "Restored"))
        assertEquals(true, engine.value("isRunning"))
        assertEquals(mapOf("running" to true, "startedAtMs" to RoomVpnService.tunnelStartTime, "session" to "room-6"),
            engine.value("tunnelStatus"))
        // In this test listApps answers an empty list, and takeLostSession gets the
        // not-implemented envelope on this channel.
        assertEquals(emptyList<Any>(), engine.value("listApps"))
        assertNull(engine.call("takeLostSession"))
        assertEquals(listOf(null), engine.call("stop"))
        assertNull(RoomVpnService.tunnelInterface)
    }

    @Test
    fun serviceLifecycle() {
        val service = Robolectric.buildService(RoomVpnService::class.java).create().get()
        // A plain bind gets the app's VpnBinder, while a SERVICE_INTERFACE bind does not.
        assertTrue(service.onBind(Intent()) is VpnBinder)
        assertTrue(service.onBind(Intent(VpnService.SERVICE_INTERFACE)) !is VpnBinder)
        // Without a tunnel an unknown action is not sticky. ACTION_KEEP is sticky, and so is an
        // unknown action while a tunnel is up.
        assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(Intent("unknown"), 0, 1))
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(Intent(RoomVpnService.ACTION_KEEP), 0, 1))
        ShadowVpnService.setPrepareResult(null)
        service.establishTunnel("10.1.0.2", 32, 1400, emptyList(), emptyList(), emptyList(), false)
        assertEquals(listOf("0.0.0.0/0"), ShadowVpnBuilder.last.routes)
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(Intent("unknown"), 0, 1))
        // A revoke closes the tunnel and stops the service.
        service.onRevoke()
        assertNull(RoomVpnService.tunnelInterface)
        assertTrue(shadowOf(service).isStoppedBySelf)
        service.establishTunnel("10.1.0.2", 32, 1400, emptyList(), emptyList(), emptyList(), false)
        // ACTION_STOP closes the tunnel and answers not sticky.
        assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(Intent(RoomVpnService.ACTION_STOP), 0, 1))
        assertNull(RoomVpnService.tunnelInterface)
    }

    @Test
    fun guardReconnectsAfterARestart() {
        val guard = Robolectric.buildService(TunnelGuardService::class.java).create().get()
        // With no saved session, the guard stops itself.
        guard.onStartCommand(null, 0, 1)
        assertTrue(shadowOf(guard).isStoppedBySelf)
        Helpers.saveSession(app, "room-7")
        val restarted = Robolectric.buildService(TunnelGuardService::class.java).create()
        restarted.get().onStartCommand(null, 0, 1)
        // With a session saved, the guard binds the VPN service. Kind 2 of its connection sees no
        // tunnel and no engine and asks for a reconnect, which starts the restore engine.
        idle()
        assertTrue(restarted.get().boundToVpn)
        assertEquals("vpnRestoreMain", RoomVpnService.instance.engine.engine.entrypoint.functionName)
        restarted.destroy()
        // Calling onDestroy a second time must not unbind again, so exactly one unbind of the
        // guard's connection is recorded.
        restarted.get().onDestroy()
        assertEquals(listOf(restarted.get().vpnConnection), shadowOf(app).unboundServiceConnections)
    }
}
