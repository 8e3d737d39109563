/*
 * Turns a target into a no-argument callback that casts it to e_2 and returns its backfill result,
 * and QueuedTask runs through its process runnable.
 */
package work

import com.google.firebase.firestore.local.e_2

class IndexedCallback(val target: Any?, val kind: Int) : () -> Any? {
    // Kind 27, the only one used: one backfill pass.
    override fun invoke(): Any? = (target as e_2).backfill()
}

// The thread runs only process; prepare is the caller's step before it.
class QueuedTask(val prepare: () -> Any?, val process: Runnable) : Runnable by process
