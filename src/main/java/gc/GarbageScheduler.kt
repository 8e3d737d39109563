/*
 * Holds a store, a collector and a queue, plus a flag for whether it has run and a task slot.
 */
package gc

class GarbageScheduler(val store: Any?, val collector: Any?, val queue: Any?) {
    var hasRun = false
    var task: Any? = null
}
