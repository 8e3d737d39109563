/*
 * When a task completes, kind 18 stores the result in the ServerRequest held in b on success, or
 * the task's exception otherwise. Only one of the two fields is written, so the other keeps any
 * earlier value. Other kinds ignore completion.
 */
package listeners

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import core.ServerRequest

class TaggedCompleteListener(val kind: Int, val a: Any?, val b: Any?) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            18 -> (b as ServerRequest).run { if (task.isSuccessful) result = task.result else error = task.exception }
        }
    }
}
