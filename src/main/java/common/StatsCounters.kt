/*
 * Global running totals of capture, traversal, draw and mask work with call counts, plus a drop
 * count. Also declares a policy that judges a package's install state from its local and remote
 * versions.
 */
package common

import android.content.Context
import modules.SelectionResult

object StatsCounters {
    @JvmField var captureNanos = 0L
    @JvmField var captureCount = 0
    @JvmField var traversalNanos = 0L
    @JvmField var traversalCount = 0
    @JvmField var drawNanos = 0L
    @JvmField var drawCount = 0
    /**
     * A Float, unlike the Long nanosecond totals above.
     */
    @JvmField var maskTime = 0f
    @JvmField var maskCount = 0
    @JvmField var droppedCount = 0
}

interface VersionPolicy { fun checkInstallState(context: Context, packageName: String, packageUtils: VersionSource): SelectionResult }

interface VersionSource {
    fun localVersion(context: Context, packageName: String): Int
    fun remoteVersion(context: Context, packageName: String, flag: Boolean): Int
}
