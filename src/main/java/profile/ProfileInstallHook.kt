/*
 * Callbacks for reporting a profile install's result code with an optional error, and a
 * compressed-profile event.
 */
package profile

import java.io.Serializable

interface ProfileInstallHook {
    fun logInstallResult(result: Int, error: Serializable?)
    fun logCompressedProfile()
}
