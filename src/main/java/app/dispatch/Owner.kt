/*
 * Owner reaches an executor and its job through a Delegate. PendingTask is a one-method task and
 * ResultCallback a marker. ThreadFactoryUtil makes daemon threads numbered by a counter that
 * belongs to each factory.
 */
package app.dispatch

import java.util.concurrent.Executor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class Owner(val delegate: Delegate)
class Delegate(val executor: Executor, val job: Runnable)
fun interface PendingTask { fun execute() }
interface ResultCallback

object ThreadFactoryUtil {
    // Daemon threads named String.format(nameFormat, n) with n = 0, 1, 2, ...
    fun threadFactory(nameFormat: String): ThreadFactory {
        // Each factory gets a fresh counter, so two factories made with the same format both start
        // at 0. AtomicInteger keeps the numbers distinct within one factory even when threads are
        // created concurrently.
        val n = AtomicInteger()
        return ThreadFactory { Thread(it, String.format(nameFormat, n.getAndIncrement())).apply { isDaemon = true } }
    }
}
