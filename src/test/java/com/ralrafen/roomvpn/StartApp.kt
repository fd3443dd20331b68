package com.ralrafen.roomvpn

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app as Android would, then plays the UI: prepare, establish, tunnelStatus and stop. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val ui = launch().ui
        println("prepare -> " + ui.value("prepare"))
        println("establish -> " + ui.value("establish", mapOf("address" to "10.8.0.2", "prefix" to 24,
            "routes" to listOf("10.8.0.0/24", "10.9.0.0/16"), "dns" to listOf("10.8.0.1"))))
        println("tunnelStatus -> " + ui.value("tunnelStatus"))
        println("stop -> " + ui.value("stop"))
    }
}
