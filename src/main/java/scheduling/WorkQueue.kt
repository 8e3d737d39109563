/*
 * Background scheduling helpers: a one-thread scheduled executor with daemon threads named
 * work-queue-0 and so on, a formatted debug logger, and a frame scheduler with a stop flag.
 */
package scheduling

import android.util.Log
import app.dispatch.ThreadFactoryUtil
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

enum class TimerKind { INDEX_BACKFILL, GARBAGE_COLLECTION }

// A serial background queue; schedule() returns the cancellable ScheduledFuture.
class WorkQueue {
    val executor = Executors.newSingleThreadScheduledExecutor(ThreadFactoryUtil.threadFactory("work-queue-%d"))
    /**
     * kind does not affect scheduling. The delay is in milliseconds, and tasks run one at a time
     * on the single thread.
     */
    fun schedule(kind: TimerKind, delay: Long, task: Runnable): Any? = executor.schedule(task, delay, TimeUnit.MILLISECONDS)
}

object DebugLog {
    /**
     * The message is formatted before logging, so a mismatch between the format and its arguments
     * throws from String.format.
     */
    fun debug(tag: String, format: String, vararg args: Any?) { Log.d(tag, String.format(format, *args)) }
}

class FrameScheduler(@JvmField val target: Any?) {
    @JvmField var stopped = false
    fun stop() { stopped = true }
}
