// Stand-in for a Kotlin stdlib or coroutines helper whose shape kotlin-stdlib does not have.
package coroutines;

/** An element of a coroutine context. */
public interface CoroutineContextElement {
}
