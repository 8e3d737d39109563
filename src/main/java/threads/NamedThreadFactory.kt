/*
 * Gives every new thread the same fixed name, and Java's defaults inherited from the creating
 * thread set the rest.
 */
package threads

import java.util.concurrent.ThreadFactory

// The Int's meaning is not known from its use; it is kept for the call shape only.
class NamedThreadFactory(private val name: String, @Suppress("UNUSED_PARAMETER") x: Int) : ThreadFactory {
    override fun newThread(r: Runnable) = Thread(r, name)
}
