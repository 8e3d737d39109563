/*
 * Holds screenshot work: views waiting to be captured with their wireframes, optional mask rects,
 * the batch chosen by PrepareStep and the latest bitmap. Each recorder owns a capture thread,
 * wrapped in a FrameScheduler, that sleeps until another thread places a task in its slot under
 * its lock and notifies it.
 */
package screenshot

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View
import model.ViewWireframe
import scheduling.FrameScheduler
import java.util.concurrent.atomic.AtomicBoolean

class ScreenshotRecorder {
    @JvmField val pendingViews = ArrayList<PendingView>()
    @JvmField var masks: List<Rect>? = null
    /**
     * Creating a recorder starts a new capture thread at once.
     */
    @JvmField val scheduler = FrameScheduler(CaptureThread().apply { start() })
    @JvmField var batch: List<PendingView> = emptyList()
    /**
     * Volatile, so a bitmap written on the capture thread is seen by other threads.
     */
    @Volatile @JvmField var screenshot: Bitmap? = null
}

// Runs one handed-over task at a time; busy while it runs.
class CaptureThread : Thread("capture") {
    @JvmField val lock = Any()
    @JvmField val busy = AtomicBoolean()
    @JvmField var task: Runnable? = null

    /**
     * A daemon thread does not keep the runtime alive on its own.
     */
    init { isDaemon = true }

    override fun run() {
        while (true) {
            val t = synchronized(lock) {
                // Waiting in a loop guards against spurious wakeups. A sender must set task and
                // call notify while holding lock, or the thread sleeps on.
                while (task == null) (lock as Object).wait()
                // busy is set inside the lock before the slot is cleared, so no observer sees an
                // empty slot with the thread idle while a task is about to run.
                busy.set(true)
                task.also { task = null }!!
            }
            // Exceptions are swallowed so that one failing task does not end the loop; an Error
            // still ends the thread.
            try { t.run() } catch (_: Exception) {}
            // Reached even when the task threw, since the exception is caught above.
            busy.set(false)
        }
    }
}

data class PendingView(val view: View, val wireframe: ViewWireframe?)

class ViewMatch(val view: View, val kind: Int) : (PendingView) -> Boolean {
    /**
     * Matches by view identity, not equality.
     */
    override fun invoke(p: PendingView) = p.view === view
}

// Moves the pending views that have a wireframe into the batch; true when there is any.
class PrepareStep(val recorder: ScreenshotRecorder, val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        // Views without a wireframe are discarded rather than kept for later, because the pending
        // list is cleared next.
        recorder.batch = recorder.pendingViews.filter { it.wireframe != null }
        recorder.pendingViews.clear()
        return recorder.batch.isNotEmpty()
    }
}
