/*
 * Holds a packed ARGB value, a purge rule that matches removed filters, and a volatile state
 * signal.
 */
package util

import app.wireframe.ViewFilter

data class ArgbColor(val argb: Int)

object FilterRules { @JvmField val PURGE: (ViewFilter) -> Boolean = { it.removed } }

class StateSignal {
    @Volatile @JvmField var state = 0
    fun post(value: Int) { state = value }
}
