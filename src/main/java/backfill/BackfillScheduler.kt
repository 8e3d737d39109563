/*
 * Holds a backfiller and a queue, with a settable task slot that starts as null.
 */
package backfill

class BackfillScheduler(val backfiller: Any?, val queue: Any?) { var task: Any? = null }
