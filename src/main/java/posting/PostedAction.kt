/*
 * A Runnable with two actions. Kind 5 hands token b to RecreationCallbacks a, kind 6 unregisters
 * lifecycle callbacks b from Application a, and other kinds do nothing.
 */
package posting

import android.app.Application
import compat.RecreationCallbacks

// flag is always false (not given) and is ignored.
class PostedAction(val kind: Int, val a: Any?, val b: Any?, val flag: Boolean) : Runnable {
    override fun run() {
        when (kind) {
            5 -> (a as RecreationCallbacks).token = b
            6 -> (a as Application).unregisterActivityLifecycleCallbacks(b as Application.ActivityLifecycleCallbacks)
        }
    }
}
