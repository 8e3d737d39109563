/*
 * A lock-guarded gate that threads wait on until its state returns to zero.
 */
package sync

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Gate state: 0 is open, anything else closed. */
class GateSync(private var state: Int = 0) {
    private val lock = ReentrantLock()
    private val opened = lock.newCondition()

    fun setState(state: Int) = lock.withLock {
        this.state = state
        // Only opening wakes waiters, because waiters recheck the state themselves.
        if (state == 0) opened.signalAll()
    }

    // Uninterruptible: a flush task that cancels its own future still has to get through.
    fun awaitOpen() = lock.withLock {
        // Loops because a woken waiter may find the gate closed again before it gets the lock
        // back.
        while (state != 0) opened.awaitUninterruptibly()
    }
}

class SyncSource
class SyncSourceView(val source: SyncSource)
