/*
 * Maps the gate onto a GateSync state, 1 while closed and 0 once open.
 */
package gates

import sync.GateSync

/** A gate that starts closed when [closed]; await() blocks until open(), ignoring interrupts. */
class Gate(closed: Boolean) {
    val sync = GateSync(if (closed) 1 else 0)

    fun await() = sync.awaitOpen()

    fun open() = sync.setState(0)
}
