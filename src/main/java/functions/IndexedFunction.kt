package functions

import com.google.firebase.firestore.local.q_2
import com.google.firebase.firestore.local.x_2

class IndexedFunction(val kind: Int, val a: Any?, val b: Any?) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        29 -> (b as x_2).collect(a as q_2)
        else -> error("kind $kind")
    }
}
