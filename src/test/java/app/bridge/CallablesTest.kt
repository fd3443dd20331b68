/*
 * Exercises the kind-numbered classes TaskRunner, CallbackFunction and ConfigMapper, and the small
 * value types Pair, Result, Failure and LazyValue. Each kind picks its behaviour from the integer
 * passed to the constructor, so each test builds one instance per kind around a fresh target, runs
 * or invokes it once, and then reads the target's fields. No state is shared between tests.
 * Robolectric supplies the application and its files directory.
 */
package app.bridge

import activity.ActivityCallbacks
import activity.PendingTaskHolder
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.util.Failure
import app.util.LazyValue
import app.util.Pair
import app.util.Result
import app.util.UnitValue
import handlers.OperationRunner
import java.io.File
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import preferences.PreferenceKey
import store.FileCoordinator
import store.FileStore
import store.FinalState
import store.StoreConnection

@RunWith(RobolectricTestRunner::class)
class CallablesTest {
    /**
     * Builds an owner with the given started and resumed counters and pause flag, runs TaskRunner
     * kind 5 on it once, and returns it so the caller can read which events were dispatched and
     * what state was reached.
     */
    private fun lifecycle(started: Int, resumed: Int, paused: Boolean) =
        ProcessLifecycleOwner().apply { startedCounter = started; resumedCounter = resumed; pauseSent = paused }
            .also { TaskRunner(5, it).run() }

    @Test
    fun processLifecyclePausesThenStops() {
        val pause = Lifecycle.Event.ON_PAUSE
        // With no started and no resumed activity, both events go out, pause before stop, and both
        // sent-flags end up set.
        assertEquals(listOf(pause, Lifecycle.Event.ON_STOP), lifecycle(0, 0, false).let { assertTrue(it.pauseSent && it.stopSent); it.registry.events })
        // One started activity is enough to hold back the stop event, so only the pause is
        // dispatched.
        assertEquals(listOf(pause), lifecycle(1, 0, false).let { assertFalse(it.stopSent); it.registry.events })
        // A resumed activity holds back the pause as well, so no event is dispatched.
        assertEquals(emptyList<Lifecycle.Event>(), lifecycle(0, 1, false).registry.events)
        // A pause already sent leaves the registry in CREATED.
        assertEquals(Lifecycle.State.CREATED, lifecycle(0, 1, true).registry.state)
    }

    @Test
    fun pendingAndPostedTasksRun() {
        // The pending task throws, and runCatching swallows the error so the test can check that
        // the holder still keeps a task after a failed run.
        val holder = PendingTaskHolder().apply { pendingTask = Runnable { error("busy") } }
        runCatching { TaskRunner(6, holder).run() }
        assertTrue(holder.pendingTask != null)
        val ran = mutableListOf<Any?>()
        holder.pendingTask = Runnable { ran += "pending" }
        // A run that succeeds clears the pending task, unlike the failed run above.
        TaskRunner(6, holder).run()
        assertNull(holder.pendingTask)
        TaskRunner(7, ActivityCallbacks { ran += "callbacks" }).run()
        // Kind 8 calls the operation with a null argument, which is why null is the third entry
        // expected in the list.
        TaskRunner(8, OperationRunner { ran += it }).run()
        // The constructor without a kind, given a null argument, still runs the operation.
        TaskRunner(OperationRunner { ran += "operation" }, null).run()
        assertEquals(listOf("pending", "callbacks", null, "operation"), ran)
    }

    @Test
    fun storeEndsWithItsThrowable() {
        val opened = mutableListOf<StoreConnection>()
        val store = FileStore { StoreConnection().also { opened += it } }
        // A null throwable makes kind 4 return the unit value without opening a connection or
        // setting a final state.
        assertSame(UnitValue.INSTANCE, CallbackFunction(4, store).invoke(null))
        assertTrue(opened.isEmpty() && store.state.value == null)
        // Reading the lazy connection opens one, so the next call has something to close.
        store.connection.value
        val failure = IllegalStateException()
        CallbackFunction(4, store).invoke(failure)
        // A throwable becomes the cause inside FinalState, and single() below also shows that only
        // one connection was ever opened.
        assertSame(failure, (store.state.value as FinalState).cause)
        assertTrue(opened.single().closed)
        val mutex = Mutex()
        for (throwable in listOf(null, failure)) {
            // tryLock succeeds on each round only if the previous round released the mutex, so
            // both a null and a non-null throwable must unlock it.
            assertTrue(mutex.tryLock())
            CallbackFunction(mutex, null).invoke(throwable)
        }
        assertFalse(mutex.isLocked)
    }

    @Test
    fun configMappers() {
        // Fifty draws from kind 2 must give more than one distinct Int, so the value is not a
        // constant.
        val numbers = (1..50).map { ConfigMapper(2).invoke(null) as Int }
        assertTrue(numbers.toSet().size > 1)
        // Kind 3 maps null to true and any other value to false.
        assertEquals(listOf(true, false), listOf(null, 1).map { ConfigMapper(3).invoke(it) })
        // Kind 4 returns the element itself when it is a dispatcher, and null for any other
        // context element such as a CoroutineName.
        assertSame(Dispatchers.Unconfined, ConfigMapper(4).invoke(Dispatchers.Unconfined))
        assertNull(ConfigMapper(4).invoke(CoroutineName("x")))
        val dir = RuntimeEnvironment.getApplication().filesDir
        // Kind 5 normalises the path, so "x/../a.pb" yields the same path as "a.pb".
        assertEquals((ConfigMapper(5).invoke(File(dir, "a.pb")) as FileCoordinator).path,
            (ConfigMapper(5).invoke(File(dir, "x/../a.pb")) as FileCoordinator).path)
        assertEquals(emptyList<Any>(), ConfigMapper(6).invoke(null))
        val entry = { value: Any? -> ConfigMapper(7).invoke(java.util.AbstractMap.SimpleEntry(PreferenceKey("k"), value)) }
        // Kind 7 formats an entry as two spaces, the key name, " = " and the value. A byte array
        // prints as its signed bytes in brackets, and null prints as "null".
        assertEquals(listOf("  k = [1, -2]", "  k = text", "  k = null"), listOf(entry(byteArrayOf(1, -2)), entry("text"), entry(null)))
        for (kind in 11..14) assertNull(ConfigMapper(kind).invoke("x"))
    }

    @Test
    fun utilValues() {
        assertEquals(Pair(2, null), Pair(2, null))
        assertNotEquals(Pair(2, 5), Pair(5, 2))
        // 2 × 31 + 5 = 67, and the swapped pair is unequal above, so position matters to both
        // equality and hash.
        assertEquals(67, Pair(2, 5).hashCode())
        assertEquals("(2, null)", Pair(2, null).toString())
        val failure = Failure(IllegalStateException("x"))
        assertEquals(Failure(failure.exception), failure)
        // A Result wrapping a Failure prints as that failure, while a Result wrapping null prints
        // as Success(null).
        assertEquals(listOf("Failure(java.lang.IllegalStateException: x)", "Success(null)"), listOf(Result(failure), Result(null)).map { it.toString() })
        assertEquals(Result(1), Result(1))
        // Each Result hashes to its value's hash, with 0 for null.
        assertEquals(listOf(0, 1), listOf(Result(null), Result(1)).map { it.hashCode() })
        assertSame(failure.exception, Result.exceptionOrNull(failure))
        // The exception is found only when the Failure itself is passed; a Failure wrapped in a
        // Result answers null.
        assertNull(Result.exceptionOrNull(Result(failure)))
        var runs = 0
        val lazy = LazyValue { runs++; null }
        assertEquals("Lazy value not initialized yet.", lazy.toString())
        assertEquals(0, runs)
        assertNull(lazy.value)
        assertNull(lazy.value)
        // Two reads ran the initializer once, so a computed null is cached and not taken for the
        // uninitialized marker.
        assertEquals(listOf(1, "null"), listOf(runs, lazy.toString()))
    }
}
