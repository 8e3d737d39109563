/*
 * Wraps the lambda as a Callable, so its return value becomes the Future's result and anything it
 * throws is kept inside the Future.
 */
package executors

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

object ExecutorTasks {
    fun submit(executor: ExecutorService, task: () -> Any?): Future<*> = executor.submit(Callable(task))
}
