/*
 * Routes callbacks from several separate subsystems through one class: the constructor's kind
 * picks which branch of each interface method runs, and target is cast to the type that branch
 * expects. deliver forwards values to relays or sinks, while execute runs SQLite work against an
 * EventStore: it reads dropped-event counts, purges old rows, clears metrics state, or reschedules
 * pending contexts. postRequest sends a gzip-compressed JSON batch over HTTP, and the reply
 * methods wrap a BillingOutcome for a ResultCallback. handleMessage interprets replies on message
 * channels. onMethodCall serves the VPN method channel from MainActivity when kind is 0 and from
 * RoomVpnService for any other kind.
 */
package app.bridge

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.util.Log

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl

import backend.Backend
import backend.BackendResponse

import base.BillingOutcome
import base.ChoiceItem
import base.KeyResponse

import billingapi.ChoiceDetails

import callbacks.ValueSink

import calls.ChannelCall

import com.ralrafen.roomvpn.MainActivity
import com.ralrafen.roomvpn.RoomVpnService

import common.Composite
import common.FieldSet

import completion.Completions

import credentials.CompletionRelay
import credentials.ResultRelay

import encoding.EncodingFailure

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import json.EncoderConfig
import json.JsonEncoderContext

import listeners.ValueConsumer

import locking.GuardedBlock

import messaging.BasicChannel
import messaging.CallHandler
import messaging.MessageReply

import metrics.ClientReport

import org.json.JSONException
import org.json.JSONObject

import priority.PriorityCodec

import purchases.AlternativeBillingChoice
import purchases.BillingCallbackApi
import purchases.CallbackAdapter
import purchases.ChannelReply
import purchases.ChoiceProduct
import purchases.DetailsResponse
import purchases.ProductType
import purchases.PurchaseResultResponse
import purchases.PurchasesResult
import purchases.Replies

import readers.CursorCallback

import reporting.ErrorReports

import results.ErrorCode
import results.ErrorInfo
import results.ResultCallback

import scheduling.ContextRescheduler
import scheduling.StoreOwner

import storage.EventStore
import storage.PurgeStep

import support.Helpers

import tasks.FailureListener
import tasks.SuccessListener

import transport.DeliveryContext

import webview.ChannelError
import webview.InstanceCreation
import webview.ReferenceRemoval

import wire.BatchRequest
import wire.LogResponse

/**
 * kind is fixed at construction and must match target's runtime type for whichever method is
 * called. For example, kind 5 with an EventStore target serves execute, but the same instance
 * passed to onMethodCall would try to cast the store to RoomVpnService and throw
 * ClassCastException.
 */
class ChannelDispatcher(val kind: Int, val target: Any) :
    CallHandler, SuccessListener, GuardedBlock, MessageReply, FailureListener {

    /**
     * Kinds 3 and 4 hand the value to the credential provider's static relay helpers, and kind 11
     * uses ValueConsumer. Kinds 9, 10 and 12, and every unlisted kind, treat target as a
     * ValueSink, so an unknown kind only fails if target is not a ValueSink.
     */
    override fun deliver(o: Any?) {
        when (kind) {
            3 -> CredentialProviderPlayServicesImpl.relayResult(
                target as ResultRelay,
                o,
            )
            4 -> CredentialProviderPlayServicesImpl.relayCompletion(
                target as CompletionRelay,
                o,
            )
            9, 10, 12 -> (target as ValueSink).accept(o)
            11 -> (target as ValueConsumer).accept(o)
            else -> (target as ValueSink).accept(o)
        }
    }

    /**
     * Runs one of four database jobs chosen by kind. Kinds 5 and 7 and the default branch open
     * their own transaction and mark it successful only after every statement has run, so an
     * exception lets endTransaction roll the step back. Kind 6 delegates the transaction to
     * store.inTransaction.
     */
    override fun execute(): Any? {
        when (kind) {
            5 -> {
                val store = target as EventStore
                val reportDefault = ClientReport.DEFAULT_VALUE
                // The builder and the empty hashMap are handed to the CursorCallback, which fills
                // them while the cursor is walked.
                val builder = Composite(5, false)
                builder.timeWindow = null
                builder.entries = ArrayList<Any?>()
                builder.globalMetrics = null
                builder.namespace = ""
                val hashMap = HashMap<Any?, Any?>()
                // The query and the cursor callback run inside one transaction. The report is
                // returned from inside try, so the finally block still calls endTransaction after
                // setTransactionSuccessful.
                val database = store.database()
                database.beginTransaction()
                try {
                    // readCursor drives the callback over the dropped-event rows, and its result
                    // must be a ClientReport or the cast throws.
                    val report = EventStore.readCursor(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>()
                        ),
                        CursorCallback(store, hashMap, builder, 3)
                    ) as ClientReport
                    database.setTransactionSuccessful()
                    return report
                } finally {
                    database.endTransaction()
                }
            }

            6 -> {
                val store = target as EventStore
                // The cutoff is the current clock time minus the configured cleanup age. For
                // example, a time of 1,000,000 ms with cleanupAge 600,000 ms gives 400,000, and
                // PurgeStep receives that value.
                val cutoff = store.clock.time() - store.config.cleanupAge
                // The result of inTransaction is cast to Int, so the step has to yield a boxed
                // integer; that count is returned as this job's result.
                val deleted = store.inTransaction(PurgeStep(store, cutoff)) as Int
                return deleted
            }

            7 -> {
                // Kind 7 reaches the EventStore through a StoreOwner rather than receiving it
                // directly as target.
                val store = (target as StoreOwner).store as EventStore
                val database = store.database()
                database.beginTransaction()
                try {
                    // Both statements share one transaction, so the dropped-event rows are cleared
                    // and the upload timestamp is set together or not at all. The current time is
                    // concatenated into the SQL text as a number.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.time()).execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }

            else -> {
                // Default branch: the rescheduler's store supplies the database, and its scheduler
                // later receives every context collected here.
                val rescheduler = target as ContextRescheduler
                val database = (rescheduler.store as EventStore).database()
                database.beginTransaction()
                val list = ArrayList<DeliveryContext>()
                try {
                    // The join with events keeps only contexts that still have at least one event
                    // row, and distinct collapses the repeats a context would otherwise produce
                    // for each of its events.
                    val cursor: Cursor = database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", arrayOf<String>())
                    try {
                        while (cursor.moveToNext()) {
                            val contextBuilder = DeliveryContext.builder()
                            contextBuilder.setBackendName(cursor.getString(1))
                            // The stored integer priority is converted back through PriorityCodec
                            // before the context is built.
                            contextBuilder.detail = PriorityCodec.fromValue(cursor.getInt(2))
                            val string = cursor.getString(3)
                            // The extras column holds Base64 text. A
                            // null column leaves the payload null.
                            contextBuilder.payload = if (string == null) null else Base64.decode(string, Base64.DEFAULT)
                            list.add(contextBuilder.build())
                        }
                    } finally {
                        // The cursor is closed in its own finally, before the transaction ends,
                        // even when building a context throws.
                        cursor.close()
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // Scheduling runs only after endTransaction, once the full list has been read.
                // Each context is passed to the scheduler with the arguments 1 and false.
                for (context in list) {
                    rescheduler.scheduler.schedule(context, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Any task failure becomes an ErrorInfo with code AUTHORIZE_FAILURE, carrying the exception
     * message (which may be null) and no further detail. The ResultCallback target is then failed
     * through Completions.failWith.
     */
    override fun reportFailure(e1: Exception) {
        val callback = target as ResultCallback
        val message = e1.message
        val code = ErrorCode.AUTHORIZE_FAILURE
        Completions.failWith(callback, ErrorInfo(code, message, null))
    }

    @Throws(IOException::class)
    fun postRequest(request: FieldSet): BackendResponse {
        val backend = target as Backend
        val url = request.location as URL
        val tag = "CctTransportBackend"
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", url))
        }
        // openConnection does not connect yet. Connecting happens when outputStream is first
        // requested, which is why connection failures surface inside the try below.
        val httpURLConnection = url.openConnection() as HttpURLConnection
        httpURLConnection.connectTimeout = 30000
        httpURLConnection.readTimeout = backend.readTimeout
        httpURLConnection.doOutput = true
        // Redirects are not followed automatically. A 301, 302 or 307 is handed back to the caller
        // with the Location URL instead.
        httpURLConnection.instanceFollowRedirects = false
        httpURLConnection.requestMethod = "POST"
        httpURLConnection.setRequestProperty("User-Agent", "datatransport/3.1.8 android/")
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip")
        httpURLConnection.setRequestProperty("Content-Type", "application/json")
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip")
        // The API key header is set only when request.detail holds a non-null String.
        val str = request.detail as String?
        if (str != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", str)
        }
        try {
            // The nested use blocks close the gzip stream before the connection stream, which
            // writes the gzip trailer. The encoder context is closed and its writer flushed inside
            // that scope, so every JSON byte reaches the compressor first.
            httpURLConnection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { gZIPOutputStream ->
                    val config = backend.encoder.config as EncoderConfig
                    val context = JsonEncoderContext(
                        BufferedWriter(OutputStreamWriter(gZIPOutputStream)),
                        config.objectEncoders,
                        config.valueEncoders,
                        config.fallbackEncoder,
                        config.ignoreNulls
                    )
                    context.add(request.payload as BatchRequest)
                    context.close()
                    context.writer.flush()
                }
            }
        } catch (e: ConnectException) {
            Log.e(tag, "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            Log.e(tag, "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: EncodingFailure) {
            Log.e(tag, "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        } catch (e: IOException) {
            Log.e(tag, "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        }
        // Reading responseCode completes the request and blocks for the status line, bounded by
        // readTimeout.
        val responseCode = httpURLConnection.responseCode
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Status Code: %d", responseCode))
        }
        Log.d(tag, "Content-Type: " + httpURLConnection.getHeaderField("Content-Type"))
        Log.d(tag, "Content-Encoding: " + httpURLConnection.getHeaderField("Content-Encoding"))
        // For example, a 307 response carrying a Location header becomes BackendResponse(307,
        // URL(location), 0).
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val headerField = httpURLConnection.getHeaderField("Location")
            return BackendResponse(responseCode, URL(headerField), 0L)
        } else if (responseCode != 200) {
            return BackendResponse(responseCode, null, 0L)
        }
        // Only a 200 reaches this point. The body is unzipped when the server labels it gzip and
        // then parsed as a LogResponse. For example, a body whose nextRequestMillis is 5000 yields
        // BackendResponse(200, null, 5000).
        return httpURLConnection.inputStream.use { inputStream2 ->
            val inputStream: InputStream =
                if ("gzip" == httpURLConnection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream2)
                } else {
                    inputStream2
                }
            inputStream.use {
                val nextRequestMillis = LogResponse.parse(BufferedReader(InputStreamReader(it))).nextRequestMillis
                BackendResponse(responseCode, null, nextRequestMillis)
            }
        }
    }

    /**
     * The four reply methods share one pattern: convert the BillingOutcome with
     * Helpers.toBillingResponse, wrap it in the response type the callback expects, and complete
     * target as a ResultCallback through Replies.complete.
     */
    fun replyWithResult(result: BillingOutcome) {
        val callback = target as ResultCallback
        Replies.complete(Helpers.toBillingResponse(result), callback)
    }

    fun replyWithPurchaseResult(result: BillingOutcome) {
        val callback = target as ResultCallback
        // The second constructor argument is an empty string here and is not taken from the
        // outcome.
        val response = PurchaseResultResponse(Helpers.toBillingResponse(result), "")
        Replies.complete(response, callback)
    }

    fun replyWithDetails(result: BillingOutcome) {
        val callback = target as ResultCallback
        val response = DetailsResponse(Helpers.toBillingResponse(result), "")
        Replies.complete(response, callback)
    }

    fun replyWithPurchases(result: BillingOutcome, purchases: List<*>) {
        val callback = target as ResultCallback
        // The purchase list is converted by Helpers.toPurchaseList and paired with the converted
        // result in a single PurchasesResult.
        Replies.complete(PurchasesResult(Helpers.toBillingResponse(result), Helpers.toPurchaseList(purchases)), callback)
    }

    /**
     * Builds an AlternativeBillingChoice from the details JSON and its product list. It then sends
     * the choice on the userSelectedalternativeBilling channel, using the BillingCallbackApi's
     * messenger and codec.
     */
    fun sendAlternativeBillingChoice(details: ChoiceDetails) {
        val api = target as BillingCallbackApi
        val jSONObject = details.json as JSONObject
        // org.json's optString returns an empty string for a missing key, so an empty value is
        // turned into null for the original transaction id. The external token keeps the empty
        // string in the same case.
        var optString: String? = jSONObject.optString("originalExternalTransactionId")
        if (optString != null && optString.isEmpty()) {
            optString = null
        }
        val optString2 = jSONObject.optString("externalTransactionToken")
        val products = details.products as ArrayList<*>
        val list = products.map { item ->
            val product = item as ChoiceItem
            val id = product.id
            val offerToken = product.offerToken
            val type = product.type
            // Product types map as follows: inapp becomes INAPP, subs becomes SUBS, and any other
            // string also becomes INAPP, because INAPP is the starting value.
            val isInApp = type == "inapp"
            var productType = ProductType.INAPP
            if (!isInApp && type == "subs") {
                productType = ProductType.SUBS
            }
            ChoiceProduct(id, offerToken, productType)
        }
        val choice = AlternativeBillingChoice(optString, optString2, list)
        // The channel's reply goes to a CallbackAdapter built around ConfigMapper(8). ChannelReply
        // also receives the channel name.
        val replyCallback = CallbackAdapter(ConfigMapper(8), 0)
        val channelName =
            "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling"
        val messenger = api.messenger
        val codec = BillingCallbackApi.codec
        // The choice is sent as the single element of a list.
        BasicChannel(messenger, channelName, codec, null, 17)
            .send(listOf(choice), ChannelReply(replyCallback, channelName, 2))
    }

    /**
     * Interprets a reply that arrives on a message channel, and kind selects which channel's
     * protocol applies.
     */
    override fun handleMessage(o: Any?) {
        when (kind) {
            15 -> {
                // Kind 15: target is another ChannelDispatcher whose own target is the KeyResponse
                // to answer. A null reply, or JSON without a boolean handled field, answers false
                // because the JSONException is caught. For example, {"handled":true} answers true.
                val dispatcher = target as ChannelDispatcher
                var handled = false
                if (o != null) {
                    try {
                        handled = (o as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                (dispatcher.target as KeyResponse).respond(handled)
            }

            // Kind 27: a list reply with more than one element is read as code, message and
            // details, and the failure is logged with the identifier. A reply that is not a list
            // is treated as a connection failure on the removeStrongReference channel and is
            // logged the same way. A list with zero or one element produces no log.
            27 -> {
                val identifier = (target as ReferenceRemoval).identifier
                if (o is List<*>) {
                    if (o.size > 1) {
                        val code = o[0] as String
                        val message = o[1] as String
                        val details = o[2] as String?
                        Result.failure<Unit>(ChannelError(code, message, details))
                        Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: " + identifier
                        )
                    }
                } else {
                    Result.failure<Unit>(ChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
                        ""
                    ))
                    Log.e(
                        "PigeonProxyApiRegistrar",
                        "Failed to remove Dart strong reference with identifier: " + identifier
                    )
                }
            }

            // Kind 28 reads the same reply shape, but errors go to ErrorReports, labelled
            // AndroidMessage, together with the InstanceCreation callback instead of only being
            // logged.
            28 -> {
                val callback = (target as InstanceCreation).callback
                if (o is List<*>) {
                    if (o.size > 1) {
                        val code = o[0] as String
                        val message = o[1] as String
                        val details = o[2] as String?
                        ErrorReports.reportError(ChannelError(code, message, details), "AndroidMessage", callback)
                    }
                } else {
                    ErrorReports.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance'.",
                        "",
                        "AndroidMessage",
                        callback
                    )
                }
            }

            else -> {
                // Every remaining kind handles the Certificate instance-creation reply the same
                // way, with Certificate as the label.
                val callback = (target as InstanceCreation).callback
                if (o is List<*>) {
                    if (o.size > 1) {
                        val code = o[0] as String
                        val message = o[1] as String
                        val details = o[2] as String?
                        ErrorReports.reportError(ChannelError(code, message, details), "Certificate", callback)
                    }
                } else {
                    ErrorReports.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.Certificate.pigeon_newInstance'.",
                        "",
                        "Certificate",
                        callback
                    )
                }
            }
        }
    }

    /**
     * Dispatches VPN method-channel calls by method name. Each handled case replies once and
     * returns, and unmatched names fall through to notImplemented. Kind 0 serves the activity's
     * channel and every other kind serves the service's; the service side adds restoreStart and
     * restoreFinished but has no takeLostSession, openBatterySettings or batteryRestricted.
     */
    override fun onMethodCall(call: ChannelCall, result: ResultReplyChannel) {
        when (kind) {
            0 -> {
                val mainActivity = target as MainActivity
                when (call.method as String?) {
                    "saveSession" -> {
                        // A missing session argument is saved as an empty string, and the reply is
                        // whatever Helpers.saveSession returns.
                        val session = call.argument("session") as String?
                        result.success(Helpers.saveSession(mainActivity, session ?: ""))
                        return
                    }

                    "takeLostSession" -> {
                        val taken: Boolean
                        // The lost session is cleared and true returned only when three conditions
                        // hold: no tunnel interface exists, the service instance or its engine is
                        // null, and Helpers.lostSession finds a session. A live tunnel or engine
                        // leaves the session untouched and answers false.
                        if (RoomVpnService.tunnelInterface == null) {
                            val instance = RoomVpnService.instance
                            if ((instance?.engine) == null && Helpers.lostSession(mainActivity) != null) {
                                Helpers.clearSession(mainActivity)
                                taken = true
                            } else {
                                taken = false
                            }
                        } else {
                            taken = false
                        }
                        result.success(taken)
                        return
                    }

                    "establish" -> {
                        val list = emptyList<Any?>()
                        // VpnService.prepare returns an Intent while user consent is still needed,
                        // so a non-null result means the permission is missing.
                        if (VpnService.prepare(mainActivity) != null) {
                            result.error("NO_PERMISSION", "VPN permission has not been granted", null)
                            return
                        }
                        val address = call.argument("address") as String? ?: "10.0.0.2"
                        val prefix = call.argument("prefix") as Int? ?: 32
                        val mtu = call.argument("mtu") as Int? ?: 1500
                        val dns = call.argument("dns") as List<*>? ?: list
                        val routes = call.argument("routes") as List<*>? ?: list
                        val disallowed = call.argument("disallowed") as List<*>? ?: list
                        val service = mainActivity.service
                        if (service == null) {
                            // The bind is not awaited; the caller is
                            // told to retry once the connection arrives.
                            mainActivity.bindService(
                                Intent(mainActivity, RoomVpnService::class.java),
                                mainActivity.connection,
                                Context.BIND_AUTO_CREATE
                            )
                            result.error("NOT_BOUND", "the VPN service is not connected yet; retry", null)
                            return
                        }
                        // The final argument is true on this path and false on the service path. A
                        // negative return means the tunnel was refused; any other value is sent
                        // back as the result.
                        val establishTunnel = service.establishTunnel(address, prefix, mtu, dns as List<String>, routes as List<String>, disallowed as List<String>, true)
                        if (establishTunnel < 0) {
                            result.error("ESTABLISH_FAILED", "the OS refused to create the tunnel interface", null)
                            return
                        }
                        result.success(establishTunnel)
                        return
                    }

                    "updateNotification" -> {
                        // With no bound service nothing is posted, yet the call still succeeds
                        // with null. The text defaults to Connected.
                        val service = mainActivity.service
                        if (service != null) {
                            val text = call.argument("text") as String? ?: "Connected"
                            // The notification is only reposted while a tunnel exists, always under
                            // NOTIFICATION_ID, so it replaces the same one each time.
                            if (RoomVpnService.tunnelInterface != null) {
                                service.getSystemService(NotificationManager::class.java)
                                    ?.notify(RoomVpnService.NOTIFICATION_ID, service.buildNotification(text))
                            }
                        }
                        result.success(null)
                        return
                    }

                    "prepare" -> {
                        // On Android 13 and later the notification permission is requested without
                        // waiting for the answer, and the VPN consent flow below continues
                        // regardless.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && mainActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED
                        ) {
                            mainActivity.requestPermissions(
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                22097,
                            )
                        }
                        val intent = VpnService.prepare(mainActivity)
                        // A null Intent means consent is already granted, so the call resolves at
                        // once with true.
                        if (intent == null) {
                            result.success(true)
                            return
                        }
                        // Only one consent request is held at a time: an earlier pending result is
                        // answered false before this result replaces it. This result is stored
                        // rather than answered here, and it stays open until pendingPermission is
                        // completed elsewhere.
                        mainActivity.pendingPermission?.success(false)
                        mainActivity.pendingPermission = result
                        mainActivity.startActivityForResult(intent, 22096)
                        return
                    }

                    "stop" -> {
                        // Stops the engine, calls isInterfaceGone, and closes the tunnel through
                        // the bound service if there is one. It then starts the service with
                        // ACTION_STOP and replies without waiting for that intent to be handled.
                        RoomVpnService.instance?.stopEngine()
                        RoomVpnService.instance?.isInterfaceGone()
                        mainActivity.service?.closeTunnel()
                        mainActivity.startService(
                            Intent(mainActivity, RoomVpnService::class.java)
                                .setAction(RoomVpnService.ACTION_STOP)
                        )
                        result.success(null)
                        return
                    }

                    "tunnelStatus" -> {
                        val running = RoomVpnService.tunnelInterface != null
                        // startedAtMs is 0 whenever no tunnel exists. For example, with no tunnel
                        // the reply is running false and startedAtMs 0, plus whatever
                        // Helpers.currentSession returns.
                        val startedAt = if (RoomVpnService.tunnelInterface != null) RoomVpnService.tunnelStartTime else 0L
                        val session = Helpers.currentSession(mainActivity)
                        result.success(mapOf("running" to running, "startedAtMs" to startedAt, "session" to session))
                        return
                    }

                    "openBatterySettings" -> {
                        // Opens the application details settings screen for this package,
                        // addressed with a package: URI. Any exception from startActivity leaves
                        // opened false.
                        var opened = false
                        try {
                            mainActivity.startActivity(
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.fromParts("package", mainActivity.packageName, null))
                            )
                            opened = true
                        } catch (e1: Exception) {
                            // no settings screen could be opened; report false
                        }
                        result.success(opened)
                        return
                    }

                    "isRunning" -> {
                        result.success(RoomVpnService.tunnelInterface != null)
                        return
                    }

                    "endEngine" -> {
                        // With no service instance the engine is not touched, and the reply is
                        // false.
                        RoomVpnService.instance?.stopEngine()
                        result.success(RoomVpnService.instance?.isInterfaceGone() ?: false)
                        return
                    }

                    "listApps" -> {
                        // Collects launcher activities, maps them with ConfigMapper(0) and drops
                        // nulls, keeps the entries for which CallbackFunction(0, mainActivity)
                        // returns true, and removes duplicates by the ConfigMapper(1) key. Each
                        // remaining entry is turned into a map by CallbackFunction(1,
                        // packageManager), and the maps are sorted by their name entry, with null
                        // names first.
                        val packageManager: PackageManager = mainActivity.packageManager
                        val intent = Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER)
                        val activities: List<ResolveInfo> = packageManager.queryIntentActivities(intent, 0)
                        val notThisApp = CallbackFunction(0, mainActivity)
                        result.success(
                            activities.asSequence()
                                .mapNotNull(ConfigMapper(0))
                                .filter { notThisApp.invoke(it) as Boolean }
                                .distinctBy(ConfigMapper(1))
                                .map(CallbackFunction(1, packageManager))
                                .sortedBy { (it as Map<*, *>)["name"] as String? }
                                .toList()
                        )
                        return
                    }

                    "batteryRestricted" -> {
                        // If the manager is absent, the app is
                        // reported as not restricted.
                        val powerManager = mainActivity.getSystemService(Context.POWER_SERVICE) as? PowerManager
                        // The app is reported as restricted when isIgnoringBatteryOptimizations
                        // returns false for this package.
                        result.success(
                            if (powerManager == null) false
                            else !powerManager.isIgnoringBatteryOptimizations(mainActivity.packageName)
                        )
                        return
                    }
                }
                // Reached only when the method name matched no branch, which includes a null name.
                result.notImplemented()
                return
            }

            else -> {
                // Serves the same contract from inside RoomVpnService, which also acts as the
                // Context for permission checks and for session helpers.
                val service = target as RoomVpnService
                val list6 = emptyList<Any?>()
                when (call.method as String?) {
                    "saveSession" -> {
                        val session = call.argument("session") as String?
                        result.success(Helpers.saveSession(service, session ?: ""))
                        return
                    }

                    "establish" -> {
                        // The target is already the service, so no bind is attempted. The same
                        // defaults apply as on the activity path, and the final establishTunnel
                        // argument is false.
                        if (VpnService.prepare(service) != null) {
                            result.error("NO_PERMISSION", "VPN permission has not been granted", null)
                            return
                        }
                        val address = call.argument("address") as String? ?: "10.0.0.2"
                        val prefix = call.argument("prefix") as Int? ?: 32
                        val mtu = call.argument("mtu") as Int? ?: 1500
                        val dns = call.argument("dns") as List<*>? ?: list6
                        val routes = call.argument("routes") as List<*>? ?: list6
                        val disallowed = call.argument("disallowed") as List<*>? ?: list6
                        val tunnel = service.establishTunnel(address, prefix, mtu, dns as List<String>, routes as List<String>, disallowed as List<String>, false)
                        if (tunnel < 0) {
                            result.error(
                                "ESTABLISH_FAILED",
                                "the OS refused to create the tunnel interface",
                                null
                            )
                            return
                        }
                        result.success(tunnel)
                        return
                    }

                    "updateNotification" -> {
                        val text = call.argument("text") as String? ?: "Connected"
                        if (RoomVpnService.tunnelInterface != null) {
                            service.getSystemService(NotificationManager::class.java)
                                ?.notify(RoomVpnService.NOTIFICATION_ID, service.buildNotification(text))
                        }
                        result.success(null)
                        return
                    }

                    "prepare" -> {
                        // Only reports whether consent is already granted; no consent screen is
                        // launched from this side.
                        result.success(VpnService.prepare(service) == null)
                        return
                    }

                    "stop" -> {
                        // The reply is sent before deciding about the engine. The engine is
                        // stopped and the service shut down only when RoomVpnService.activeChannel
                        // is null; otherwise only the tunnel is closed.
                        service.isInterfaceGone()
                        service.closeTunnel()
                        result.success(null)
                        if (RoomVpnService.activeChannel == null) {
                            service.stopEngine()
                            service.shutdownService()
                        }
                        return
                    }

                    "tunnelStatus" -> {
                        val running = RoomVpnService.tunnelInterface != null
                        val startedAt = if (RoomVpnService.tunnelInterface != null) RoomVpnService.tunnelStartTime else 0L
                        val session = Helpers.currentSession(service)
                        result.success(mapOf("running" to running, "startedAtMs" to startedAt, "session" to session))
                        return
                    }

                    "isRunning" -> {
                        result.success(RoomVpnService.tunnelInterface != null)
                        return
                    }

                    "endEngine" -> {
                        service.stopEngine()
                        result.success(service.isInterfaceGone())
                        return
                    }

                    "listApps" -> {
                        // This side always answers with an empty list.
                        result.success(list6)
                        return
                    }

                    "restoreStart" -> {
                        // Returns the lost session, or an empty string when there is none,
                        // together with the service's alwaysOn flag.
                        val session = Helpers.lostSession(service) ?: ""
                        result.success(mapOf("session" to session, "alwaysOn" to service.alwaysOn))
                        return
                    }

                    "restoreFinished" -> {
                        // The reply is sent first, and a missing connected argument counts as
                        // false. When connected is true, activeChannel is told tunnelRestored and
                        // nothing else happens. When it is false and no tunnel interface exists,
                        // the session is cleared and the engine and service are shut down; a false
                        // report while a tunnel is up changes nothing.
                        val connected = call.argument("connected") as Boolean? ?: false
                        result.success(null)
                        if (connected) {
                            Log.i("RoomVpnService", "the session is back")
                            RoomVpnService.activeChannel?.invokeMethod("tunnelRestored", null, null)
                            return
                        }
                        if (RoomVpnService.tunnelInterface == null) {
                            Log.w("RoomVpnService", "could not bring the session back; staying disconnected")
                            Helpers.clearSession(service)
                            service.stopEngine()
                            service.shutdownService()
                        }
                        return
                    }
                }
                // Reached for any method name the service side does not handle, including
                // takeLostSession and batteryRestricted.
                result.notImplemented()
                return
            }
        }
    }
}
