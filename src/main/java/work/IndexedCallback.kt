package work

import com.google.firebase.firestore.local.e_2

class IndexedCallback(val target: Any?, val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        27 -> (target as e_2).backfill()
        else -> error("kind $kind")
    }
}

// The thread runs only process; prepare is the caller's step before it.
class QueuedTask(val prepare: () -> Any?, val process: Runnable) : Runnable by process
