// Stand-in for a Kotlin stdlib or coroutines helper whose shape kotlin-stdlib does not have.
package sync;

/** A coroutine waiting for a Mutex. */
public interface LockWaiter {
}
