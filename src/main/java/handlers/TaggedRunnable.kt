/*
 * For kind 23 it runs the Delegate's job on the calling thread; any other kind does nothing.
 */
package handlers

import app.dispatch.Delegate

class TaggedRunnable(val target: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            23 -> (target as Delegate).job.run()
        }
    }
}
