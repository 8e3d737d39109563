/*
 * Shrinks a list: empty and one-element lists become fresh read-only lists, and larger ones are
 * trimmed in place and returned.
 */
package compaction

object SmartLists {
    fun compact(list: ArrayList<Any?>): Any? = when (list.size) {
        0 -> emptyList<Any?>()
        1 -> listOf(list[0])
        else -> list.apply { trimToSize() }
    }
}
