/*
 * Logs at warning level with the tag and message, adding the throwable's stack trace when it is
 * not null.
 */
package logging

import android.util.Log

object Logger {
    fun log(error: Throwable?, tag: String, message: String) {
        Log.w(tag, message, error)
    }
}
