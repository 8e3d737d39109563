/*
 * Holds the queued operations, an empty list by default, and the current operation, which starts
 * as null.
 */
package engine

class OperationRunner(val queued: MutableList<Any?> = ArrayList(), var current: Any? = null)
