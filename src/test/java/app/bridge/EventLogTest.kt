/*
 * Drives EventStore against Robolectric's SQLite with a clock fixed at 1,000,000 ms and a config
 * value of 600,000 ms. The tests cover the dropped-event report, purging old events, the metrics
 * upload that clears counts, and rescheduling the transport contexts that still hold events. They
 * also cover Backend's gzip JSON POST against a local HttpServer. The store and its database are
 * created again for each test, so rows written by one test do not reach another.
 */
package app.bridge

import android.util.Base64
import app.util.Pair
import backend.Backend
import com.sun.net.httpserver.HttpServer
import common.FieldSet
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import json.EncoderConfig
import metrics.ClientReport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import priority.PriorityCodec
import scheduling.ContextRescheduler
import scheduling.StoreOwner
import storage.EventStore
import wire.BatchRequest
import work.WorkItem
import workers.TaskQueue

@RunWith(RobolectricTestRunner::class)
class EventLogTest {
    /**
     * With the clock at 1,000,000 and 600,000 configured, the purge test below expects events
     * before 400,000 to go.
     */
    private val store = EventStore(RuntimeEnvironment.getApplication(), null, { 1_000_000L }, EventStore.Config(600_000L))
    private val db = store.database()

    /**
     * Runs a single-value query and reads the first column of the first row as a Long.
     */
    private fun count(sql: String) = db.rawQuery(sql, null).use { it.moveToFirst(); it.getLong(0) }

    /**
     * Three dropped-count rows: two under "a" with different second columns, and one under "b".
     */
    private fun dropped() = listOf(arrayOf("a", 1, 3), arrayOf("a", 2, 4), arrayOf("b", 1, 5)).forEach {
        db.execSQL("INSERT INTO log_event_dropped VALUES (?, ?, ?)", it)
    }

    @Test
    fun droppedCountsMakeTheReport() {
        dropped()
        // Kind 5 groups the rows by their first column into Pairs, each mapping the second column
        // to its count as a Long.
        val report = ChannelDispatcher(5, store).execute() as ClientReport
        assertEquals(mapOf("a" to mapOf(1 to 3L, 2 to 4L), "b" to mapOf(1 to 5L)),
            (report.entries as List<*>).associate { (it as Pair).first to it.second })
    }

    @Test
    fun oldEventsArePurged() {
        // Against the 400,000 cutoff, 300,000 and 399,999 are deleted while 400,000 and 900,000
        // stay. Kind 6 returns that deleted count of 2.
        for (time in listOf(300_000, 399_999, 400_000, 900_000)) db.execSQL("INSERT INTO events (context_id, timestamp_ms) VALUES (1, ?)", arrayOf(time))
        assertEquals(2, ChannelDispatcher(6, store).execute())
        assertEquals(2L, count("SELECT count(*) FROM events"))
    }

    @Test
    fun metricsUploadClearsTheCounts() {
        dropped()
        // Kind 7 returns null, empties the dropped table and records the fixed clock time as the
        // last metrics upload.
        assertNull(ChannelDispatcher(7, StoreOwner(store)).execute())
        assertEquals(0L, count("SELECT count(*) FROM log_event_dropped"))
        assertEquals(1_000_000L, count("SELECT last_metrics_upload_ms FROM global_log_event_state"))
    }

    @Test
    fun contextsWithEventsAreRescheduled() {
        val extras = Base64.encodeToString(byteArrayOf(7, 8), Base64.DEFAULT)
        // The third column is decoded as a priority (2 to HIGHEST, 0 to DEFAULT), and the Base64
        // extras are decoded back to bytes 7 and 8.
        for (row in listOf(arrayOf(1, "cct", 2, extras), arrayOf(2, "fl", 0, null), arrayOf(3, "idle", 1, null))) {
            db.execSQL("INSERT INTO transport_contexts VALUES (?, ?, ?, ?)", row)
        }
        // Context 1 has two events, context 2 has one and "idle" has none. The expected schedule
        // therefore holds context 1 once and leaves "idle" out.
        for (context in listOf(1, 1, 2)) db.execSQL("INSERT INTO events (context_id, timestamp_ms) VALUES (?, 1)", arrayOf(context))
        val work = WorkItem(store, ContextRescheduler.Scheduler(), TaskQueue())
        TaskRunner(1, work).run()
        assertEquals(listOf(listOf("cct", PriorityCodec.Priority.HIGHEST, listOf<Byte>(7, 8)), listOf("fl", PriorityCodec.Priority.DEFAULT, null)),
            work.scheduler.scheduled.sortedBy { it.backendName }.map { listOf(it.backendName, it.priority, it.extras?.toList()) })
    }

    @Test
    fun postRequestSendsGzipJsonAndReadsTheAnswer() {
        val seen = mutableListOf<List<String?>>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler unzips and records the body and two headers, takes the status from the path
        // digits, adds a Location header for any non-200 code, and gzips the answer when the query
        // is "gzip".
        server.createContext("/") { exchange ->
            val body = GZIPInputStream(exchange.requestBody).reader().readText()
            seen += listOf(body, exchange.requestHeaders.getFirst("Content-Encoding"), exchange.requestHeaders.getFirst("X-Goog-Api-Key"))
            val code = exchange.requestURI.path.drop(1).toInt()
            if (code != 200) exchange.responseHeaders.add("Location", "http://127.0.0.1/next")
            val gzip = exchange.requestURI.query == "gzip"
            if (gzip) exchange.responseHeaders.add("Content-Encoding", "gzip")
            // A length of 0 makes the server send a chunked body of unknown length.
            exchange.sendResponseHeaders(code, 0)
            val out = if (gzip) GZIPOutputStream(exchange.responseBody) else exchange.responseBody
            out.use { it.write("{\"nextRequestWaitMillis\": 42}".toByteArray()) }
        }
        server.start()
        val base = "http://127.0.0.1:" + server.address.port
        // The only encoder writes a BatchRequest as its request list under "logRequest"; no other
        // type has an encoder.
        val config = EncoderConfig(mapOf(BatchRequest::class.java to EncoderConfig.ObjectEncoder { mapOf("logRequest" to (it as BatchRequest).logRequests) }),
            emptyMap(), null, true)
        val post = { path: String, key: String?, batch: List<Any?> ->
            ChannelDispatcher(0, Backend(5000, config)).postRequest(FieldSet(URL(base + path), key, BatchRequest(batch)))
        }
        try {
            val ok = post("/200?gzip", "key", listOf(mapOf("source" to 1, "tag" to null)))
            assertEquals(listOf<Any?>(200, null, 42L), listOf(ok.code, ok.redirect, ok.nextRequestMillis))
            // The null "tag" is left out of the JSON, the body is sent gzipped, and the key goes
            // in the X-Goog-Api-Key header.
            assertEquals(listOf("{\"logRequest\":[{\"source\":1}]}", "gzip", "key"), seen[0])
            assertEquals(42L, post("/200", null, emptyList()).nextRequestMillis)
            // With no key, no API key header is sent.
            assertNull(seen[1][2])
            // Each of 301, 302 and 307 gives the Location header back as the redirect.
            for (code in listOf(301, 302, 307)) assertEquals(URL("http://127.0.0.1/next"), post("/$code", null, emptyList()).redirect)
            assertEquals(503, post("/503", null, emptyList()).code)
            // An element the config cannot encode gives 400.
            assertEquals(400, post("/200", null, listOf(Any())).code)
        } finally {
            server.stop(0)
        }
        // The port is bound and released at once, so nothing listens there, and the failed
        // connection is expected to come back as code 500.
        val closed = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertEquals(500, ChannelDispatcher(0, Backend(5000, config)).postRequest(FieldSet(URL("http://127.0.0.1:$closed/"), null, BatchRequest(emptyList<Any>()))).code)
    }
}
