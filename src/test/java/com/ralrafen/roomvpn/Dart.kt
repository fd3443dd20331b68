package com.ralrafen.roomvpn

import android.content.Intent
import android.os.Looper
import calls.ChannelCall
import host.ShadowVpnBuilder
import messenger.DartMessenger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

const val VPN = "com.ralrafen.roomvpn/vpn"

/**
 * Plays the Dart side over the embedding stand-in's messenger. A reply is the method codec's
 * envelope: [value] for success, [code, message, details] for an error, null for not implemented.
 */
class Dart(val platform: DartMessenger) {
    /** Sends the call; the envelopes of its replies arrive in the list. */
    fun send(method: String, args: Map<String, Any?>? = null, channel: String = VPN): MutableList<Any?> {
        val replies = mutableListOf<Any?>()
        platform.peer.send(channel, ChannelCall(method, args)) { replies += it }
        idle()
        return replies
    }

    fun call(method: String, args: Map<String, Any?>? = null, channel: String = VPN) = send(method, args, channel).single()

    fun value(method: String, args: Map<String, Any?>? = null) = (call(method, args) as List<*>).single()

    /** Answers what the platform sends on the channel with the given reply, and keeps each method or message. */
    fun answer(channel: String = VPN, reply: (Any?) -> Any?): MutableList<Any?> {
        val received = mutableListOf<Any?>()
        platform.peer.setMessageHandler(channel) { message, answer ->
            received += (message as? ChannelCall)?.method ?: message
            answer.reply(reply(message))
        }
        return received
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts MainActivity as Android would, with VPN consent given or not. */
fun launch(consent: Boolean = true): MainActivity {
    ShadowVpnService.setPrepareResult(if (consent) null else Intent())
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
}

val MainActivity.ui get() = Dart(flutterEngine.engine.messenger)

/** The process-wide state that outlives a test in the same sandbox. */
fun resetVpn() {
    RoomVpnService.tunnelInterface = null
    RoomVpnService.instance = null
    RoomVpnService.activeChannel = null
    ShadowVpnBuilder.refusing = false
}
