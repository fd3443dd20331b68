// Stand-in for a Kotlin stdlib or coroutines helper whose shape kotlin-stdlib does not have.
package scheduling;

import coroutines.CoroutineContextElement;

/** The context element that says where coroutines run. */
public class Dispatcher implements CoroutineContextElement {
}
