/*
 * Casts b to x_2 and calls collect with a cast to q_2; a wrong type throws ClassCastException.
 */
package functions

import com.google.firebase.firestore.local.q_2
import com.google.firebase.firestore.local.x_2

class IndexedFunction(val kind: Int, val a: Any?, val b: Any?) : () -> Any? {
    // Kind 29, the only one used: one garbage-collection pass.
    override fun invoke(): Any? = (b as x_2).collect(a as q_2)
}
