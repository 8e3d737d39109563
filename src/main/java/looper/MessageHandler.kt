/*
 * A handler on the given looper that records the what code of the latest message it handled; the
 * value is -1 before any message arrives.
 */
package looper

import android.os.Handler
import android.os.Looper
import android.os.Message

open class MessageHandler(looper: Looper) : Handler(looper) {
    var lastWhat = -1
    override fun handleMessage(msg: Message) { lastWhat = msg.what }
}
