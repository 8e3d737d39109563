/*
 * A list of items, and one globally shared current instance that starts as null.
 */
package readiness

class Readiness {
    @JvmField val items = ArrayList<Any?>()
    companion object { @JvmField var current: Readiness? = null }
}
