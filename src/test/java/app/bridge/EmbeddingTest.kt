/*
 * Checks ResultReplyChannel in three forms: turning method results into codec envelopes,
 * forwarding them to the main thread, and storing restoration data. It also checks the ordering of
 * SerialTaskQueue, TaskRunner kinds 10 to 12 on the engine loader and platform views, and the
 * key-event answer of ChannelDispatcher. Each test runs on a new instance, so the replies list
 * starts empty every time.
 */
package app.bridge

import com.ralrafen.roomvpn.idle
import handlers.CallHandler
import injection.AppContainer
import io.flutter.plugin.platform.PlatformViewsController
import loader.EngineLoader
import messaging.MethodChannel
import messenger.DartMessenger
import messenger.SerialTaskQueue
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import restoration.RestorationState

@RunWith(RobolectricTestRunner::class)
class EmbeddingTest {
    private val replies = mutableListOf<Any?>()
    /**
     * Kind 3 encodes each result as the method codec envelope and hands it to the reply handler,
     * which collects it in replies.
     */
    private val encoding = ResultReplyChannel(CallHandler(MethodChannel(DartMessenger(), "c"), null), 3, messenger.ReplyHandler { replies += it })

    @Test
    fun forwarderRepliesOnTheMainThroughTheCodec() {
        val forwarder = ResultReplyChannel(encoding)
        forwarder.success(1)
        forwarder.error("E", "failed", 2)
        forwarder.notImplemented()
        // The forwarder posts to the main looper, so nothing arrives until idle() drains it.
        assertEquals(emptyList<Any?>(), replies)
        idle()
        assertEquals(listOf(listOf(1), listOf("E", "failed", 2), null), replies)
    }

    @Test
    fun restorationDataIsStoredOnSuccessOnly() {
        val state = RestorationState()
        val data = byteArrayOf(1)
        // Kind 2 keeps the data only on success: notImplemented neither stores nor logs, and an
        // error logs exactly one line.
        ResultReplyChannel(state, 2, data).notImplemented()
        ResultReplyChannel(state, 2, data).error("E", "lost", null)
        assertNull(state.pendingData)
        assertEquals("Error E while sending restoration data to framework: lost", ShadowLog.getLogsForTag("RestorationChannel").single().msg)
        ResultReplyChannel(state, 2, data).success(null)
        assertSame(data, state.pendingData)
    }

    @Test
    fun serialQueueRunsInOrderPastAFailure() {
        val pending = ArrayDeque<Runnable>()
        // Tasks given to the executor are queued here, so the test decides when each one runs.
        val queue = SerialTaskQueue { pending += it }
        val ran = mutableListOf<String>()
        // The task queued from inside "a" lands after "b", and the running flag is set while a
        // task executes.
        queue.dispatch { ran += "a"; queue.dispatch { ran += "c" }; assertTrue(queue.running.get()) }
        queue.dispatch { error("b") }
        // The failing "b" is swallowed here, and the queue still goes on to run "c" and ends
        // empty.
        while (pending.isNotEmpty()) runCatching { pending.removeFirst().run() }
        assertEquals(listOf("a", "c"), ran)
        assertTrue(queue.tasks.isEmpty())
    }

    @Test
    fun loaderAndPlatformViewTasks() {
        val loader = AppContainer.get().plugins as EngineLoader
        // Kind 10 makes the loader's JNI prefetch the font manager.
        TaskRunner(10, holders.LoaderTask(loader)).run()
        assertTrue(loader.flutterJni.fontManagerPrefetched)
        val views = PlatformViewsController()
        // Kind 11 marks frames as not rendered through image readers; kind 12 only has to run
        // without throwing.
        TaskRunner(11, views).run()
        assertEquals(false, views.frameRenderedUsingImageReaders)
        TaskRunner(12, views).run()
    }

    @Test
    fun keyEventAnswer() {
        val answers = mutableListOf<Boolean>()
        // Kind 15 around kind 0 answers true only when "handled" is the boolean true. A null
        // message, a missing key or a string value all answer false.
        val reply = ChannelDispatcher(15, ChannelDispatcher(0, base.KeyResponse { answers += it }))
        for (message in listOf(JSONObject("{\"handled\":true}"), null, JSONObject("{}"), JSONObject("{\"handled\":\"x\"}"))) {
            reply.handleMessage(message)
        }
        assertEquals(listOf(true, false, false, false), answers)
    }
}
