/*
 * Robolectric check that starting MainActivity, after a fresh FrameTracker is installed, logs a
 * one-scene, one-view frame under the Wireframe tag once the main looper drains, and that a key
 * never stored reads back as null.
 */
package app.start

import android.os.Looper
import capture.CaptureState
import capture.FrameTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startSendsItsOwnWindowToTheSink() {
        ShadowLog.stream = System.out
        CaptureState.tracker = FrameTracker()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("frame: 1 scene(s), 1 view(s)", ShadowLog.getLogsForTag("Wireframe").last().msg)
        assertNull(activity.preferences.getString("missing"))
    }
}
