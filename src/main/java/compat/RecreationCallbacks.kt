/*
 * Lifecycle callbacks registered for one activity during recreation. They record whether it
 * started and whether it was destroyed, and when a matching pause follows they post that
 * activity's stop through ActivityThread by reflection. The token must be set from outside, as
 * PostedAction kind 5 does, before the pause arrives.
 */
package compat

import android.app.Activity
import android.app.Application
import android.os.Bundle

// Tracks the activity being recreated. When that instance is destroyed and then paused without having been
// started, while token is still its token, its onStop is posted to the main handler (needed below API 28).
class RecreationCallbacks(activity: Activity) : Application.ActivityLifecycleCallbacks {
    /**
     * Cleared once a stop has been queued, so a later pause cannot queue a second one.
     */
    var token: Any? = null
    /**
     * Dropped on destroy, so these callbacks do not keep the destroyed instance alive.
     */
    private var activity: Activity? = activity
    /**
     * Kept apart from the activity reference because that reference is gone by the time of the
     * pause, which is matched by hash instead.
     */
    private val hash = activity.hashCode()
    private var started = false
    private var destroyed = false
    private var stopQueued = false

    /**
     * Compared by identity, so callbacks for other activities are ignored.
     */
    override fun onActivityStarted(a: Activity) { if (a === activity) started = true }
    override fun onActivityDestroyed(a: Activity) { if (a === activity) { activity = null; destroyed = true } }
    /**
     * The paused activity is not compared with the stored one, which is null by now; queueStop
     * matches it by hash and token instead. A pause before the destroy does nothing.
     */
    override fun onActivityPaused(a: Activity) {
        if (destroyed && !stopQueued && !started && queueStop(a)) { stopQueued = true; token = null }
    }
    override fun onActivityCreated(a: Activity, state: Bundle?) {}
    override fun onActivityResumed(a: Activity) {}
    override fun onActivityStopped(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}

    /**
     * Returns true only when a stop was posted. Any exception, such as a null tokenField, becomes
     * false, leaving the flags unchanged so a later pause can try again.
     */
    private fun queueStop(a: Activity): Boolean = try {
        val t = token
        // All three checks must pass: a token is set, the hash matches, and the activity's token
        // field holds that same token object.
        if (t == null || a.hashCode() != hash || RecreateReflection.tokenField.get(a) !== t) false else {
            val thread = RecreateReflection.threadField.get(a)
            // The stop is posted rather than run at once, so it executes after the current pause
            // callback returns.
            RecreateReflection.mainHandler.post {
                runCatching {
                    val m = RecreateReflection.stopMethod
                    // If the three-argument lookup failed, the two-argument method is used. If
                    // both failed, the invoke throws, and runCatching swallows that like any other
                    // failure.
                    if (m != null) m.invoke(thread, t, false, "recreation")
                    else RecreateReflection.stopMethodLegacy.invoke(thread, t, false)
                }
            }
            true
        }
    } catch (e: Throwable) { false }
}
