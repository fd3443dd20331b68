// Stand-in for a Kotlin stdlib or coroutines helper whose shape kotlin-stdlib does not have.
package sync;

/** A coroutine mutex; unlock(owner) releases it. */
public interface Lock {
    void unlock(Object owner);
}
