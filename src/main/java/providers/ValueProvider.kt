/*
 * Supplies a value on demand; each call may return a new value or null.
 */
package providers

fun interface ValueProvider {
    fun provide(): Any?
}
