/*
 * Covers the billing, credential and webview glue. It checks how billing results are shaped for
 * the callback and how an alternative-billing choice is sent to Dart, and that billing handlers
 * log only failures. It also checks where credential task values are routed, that selector
 * failures reach their callback, how the webview instance manager releases collected instances,
 * and how pigeon replies report errors. The got list collects successes and errors alike from the
 * shared callback, and logs() reads the messages Robolectric captured under a tag.
 */
package app.bridge

import android.os.Looper
import app.util.Failure
import app.util.Result
import base.BillingOutcome
import base.ChoiceItem
import billing.CallResult
import billingapi.ChoiceDetails
import com.ralrafen.roomvpn.Dart
import credentials.CredentialException
import java.time.Duration
import credentials.SelectorLaunchException
import framework.FrameworkController
import messenger.DartMessenger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import purchases.AlternativeBillingChoice
import purchases.BillingCallbackApi
import purchases.ProductType
import purchases.PurchasesResult
import results.ErrorCode
import results.ErrorInfo
import results.ResultCallback
import services.ServicesController
import webview.ApiRegistrar
import webview.ChannelError
import webview.InstanceCreation
import webview.InstanceManager
import webview.ReferenceRemoval
import webview.WeakReferenceKey

@RunWith(RobolectricTestRunner::class)
class PluginsTest {
    private val got = mutableListOf<Any?>()
    private val callback = object : ResultCallback {
        override fun success(result: Any?) { got += result }
        override fun error(error: Throwable) { got += error }
    }

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun billingRepliesReachTheCallback() {
        // Kind 0 around the ResultCallback turns each BillingOutcome into [code, message]: bare
        // for a plain result, inside a wrapper for purchase and details results, and paired with
        // the list for purchases.
        val billing = ChannelDispatcher(0, callback)
        billing.replyWithResult(BillingOutcome(0, "ok"))
        billing.replyWithPurchaseResult(BillingOutcome(1, "cancelled"))
        billing.replyWithDetails(BillingOutcome(2, "down"))
        billing.replyWithPurchases(BillingOutcome(0, ""), listOf("p"))
        assertEquals(listOf(0, "ok"), got[0])
        assertEquals(listOf(1, "cancelled"), (got[1] as purchases.PurchaseResultResponse).billingResult)
        assertEquals(listOf(2, "down"), (got[2] as purchases.DetailsResponse).billingResult)
        assertEquals(listOf(listOf(0, ""), listOf("p")), (got[3] as PurchasesResult).let { listOf(it.billingResult, it.purchases) })
    }

    @Test
    fun alternativeBillingChoiceGoesToDart() {
        val messenger = DartMessenger()
        val channel = "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling"
        // The Dart side answers every message on the channel with an error envelope, so the send
        // below also produces one logged handler error.
        val sent = Dart(messenger).answer(channel) { listOf("E", "no", null) }
        val products = arrayListOf(ChoiceItem("a", "o1", "inapp"), ChoiceItem("b", "o2", "subs"), ChoiceItem("c", "o3", "other"))
        ChannelDispatcher(0, BillingCallbackApi(messenger)).sendAlternativeBillingChoice(ChoiceDetails(JSONObject(), products))
        val choice = (sent.single() as List<*>).single() as AlternativeBillingChoice
        // With an empty JSON object the original transaction id is null and the token is the empty
        // string.
        assertEquals(listOf(null, ""), listOf(choice.originalExternalTransactionId, choice.externalTransactionToken))
        // "inapp" and "subs" map to their types, and any other string falls back to INAPP.
        assertEquals(listOf(ProductType.INAPP, ProductType.SUBS, ProductType.INAPP), choice.products.map { it.type })
        assertEquals("o2", choice.products[1].offerToken)
        // With the handler removed, the second send also fails, so the two sends leave two logged
        // errors.
        messenger.peer.setMessageHandler(channel, null)
        ChannelDispatcher(0, BillingCallbackApi(messenger))
            .sendAlternativeBillingChoice(ChoiceDetails(JSONObject("{\"originalExternalTransactionId\":\"x\"}"), arrayListOf<Any>()))
        assertEquals(2, logs("IN_APP_PURCHASE").count { it.startsWith("userSelectedalternativeBilling handler error: ") })
    }

    @Test
    fun billingHandlersLogOnlyFailures() {
        // Kinds 9 and 10 log nothing for a CallResult without an error. For a ChannelError each
        // logs one line naming its own handler: 9 names the disconnect and 10 the purchase update.
        for (kind in 9..10) {
            ConfigMapper(kind).invoke(CallResult(null))
            ConfigMapper(kind).invoke(CallResult(ChannelError("E", "m", null)))
        }
        assertEquals(listOf("onBillingServiceDisconnected handler error: webview.ChannelError: m", "onPurchaseUpdated handler error: webview.ChannelError: m"),
            logs("IN_APP_PURCHASE"))
    }

    @Test
    fun credentialTaskValuesReachTheirTargets() {
        ChannelDispatcher(3, credentials.ResultRelay { got += "result $it" }).deliver(1)
        ChannelDispatcher(4, credentials.CompletionRelay { got += "completion $it" }).deliver(2)
        // Kinds 9, 10, 12 and 0 all route to a ValueSink, while 3, 4 and 11 each go to their own
        // relay or consumer.
        for (kind in listOf(9, 10, 12, 0)) ChannelDispatcher(kind, callbacks.ValueSink { got += "sink $it" }).deliver(kind)
        ChannelDispatcher(11, listeners.ValueConsumer { got += "consumer $it" }).deliver(11)
        assertEquals(listOf("result 1", "completion 2", "sink 9", "sink 10", "sink 12", "sink 0", "consumer 11"), got)
        ChannelDispatcher(0, callback).reportFailure(IllegalStateException("denied"))
        val error = got.last() as ErrorInfo
        // reportFailure wraps the exception as AUTHORIZE_FAILURE with the exception's message.
        assertEquals(listOf(ErrorCode.AUTHORIZE_FAILURE, "denied"), listOf(error.code, error.message))
    }

    @Test
    fun selectorFailuresReachTheCallback() {
        val queued = mutableListOf<Runnable>()
        // Each controller takes a failure callback and an executor, and the executor only queues
        // tasks until the test runs them.
        val framework = FrameworkController({ got += it }, { queued += it })
        val services = ServicesController({ got += it }, { queued += it })
        TaskRunner(2, framework).run()
        TaskRunner(3, services).run()
        // Running kinds 2 and 3 reports one SelectorLaunchException each, straight to the
        // callback.
        assertEquals(2, got.count { it is SelectorLaunchException })
        val error = CredentialException("no credential")
        CallbackFunction(2, framework).invoke(error)
        CallbackFunction(3, services).invoke(error)
        // CallbackFunction kinds 2 and 3 hand the error over through the executor, so nothing
        // arrives until the queued tasks run.
        assertEquals(2, got.size)
        queued.forEach { it.run() }
        assertEquals(listOf(error, error), got.drop(2))
    }

    @Test
    fun collectedInstancesAreReleasedOnce() {
        val messenger = DartMessenger()
        val removed = Dart(messenger).answer("dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference") { listOf(null) }
        val manager = InstanceManager(ApiRegistrar(messenger), 1000)
        // The key is registered with the manager's reference queue, then mapped to id 5 in all
        // three maps, as a tracked instance would be.
        val key = WeakReferenceKey(Any(), manager.referenceQueue)
        manager.weakReferencesToIds[key] = 5L
        manager.strongInstances[5L] = "view"
        manager.weakInstances[5L] = key
        // Enqueuing marks the key as collected without waiting for garbage collection.
        key.enqueue()
        manager.releaseTask.run()
        // The release sends id 5 to Dart's removeStrongReference and drops both instance maps.
        assertEquals(listOf(listOf(5L)), removed)
        assertTrue(manager.strongInstances.isEmpty() && manager.weakInstances.isEmpty())
        key.enqueue()
        manager.releaseTask.run()
        // A second enqueue of the same key finds no mapping left, so nothing more is sent.
        assertEquals(1, removed.size)
        val looper = shadowOf(Looper.getMainLooper())
        // The release task has put itself back on the main looper for a later run.
        assertNotEquals(Duration.ZERO, looper.nextScheduledTaskTime)
        manager.stopped = true
        looper.idleFor(Duration.ofMillis(1000))
        // Once the manager is stopped, the next run does not reschedule, so nothing stays queued.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test
    fun pigeonRepliesReportOnlyErrors() {
        val failures = mutableListOf<Any?>()
        val creation = InstanceCreation { failures += ((it as Result).value as Failure).exception; null }
        for (kind in listOf(28, 29)) {
            // Kinds 28 and 29 ignore a one-element success reply. A three-element reply becomes a
            // ChannelError with its own code, and a null reply becomes "channel-error".
            ChannelDispatcher(kind, creation).handleMessage(listOf(null))
            ChannelDispatcher(kind, creation).handleMessage(listOf("E", "bad", "d"))
            ChannelDispatcher(kind, creation).handleMessage(null)
        }
        assertEquals(listOf("E", "channel-error", "E", "channel-error"), failures.map { (it as ChannelError).code })
        // Kind 27 logs the removal failure for the error and null replies only, which gives 2
        // lines.
        for (reply in listOf(listOf(null), listOf("E", "bad", "d"), null)) ChannelDispatcher(27, ReferenceRemoval(5)).handleMessage(reply)
        assertEquals(2, logs("PigeonProxyApiRegistrar").count { it == "Failed to remove Dart strong reference with identifier: 5" })
    }
}
