/*
 * Removes in place every element matching the predicate, and returns whether anything was removed.
 */
package lists

object ListOps { fun <T> removeMatching(list: MutableList<T>, match: (T) -> Boolean) = list.removeAll(match) }
