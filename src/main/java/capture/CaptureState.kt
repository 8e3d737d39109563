/*
 * Process-wide capture configuration and per-frame bookkeeping. CaptureState holds the mode, the
 * context, the sink for finished frames, the listeners and an optional mask provider. Its
 * FrameTracker records the last wireframe for each view, a root anchor, an offset to shift by and
 * the set of already shifted nodes. FrameQueue keeps the key, screenshot and pending frames. Every
 * field is a plain static or instance field with no synchronization, and the tracker and recorder
 * can be replaced wholesale.
 */
package capture

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import metrics.FrameStats
import model.Frame
import model.Orientation
import model.ViewWireframe
import scheduling.FrameScheduler
import screenshot.ScreenshotRecorder
import util.StateSignal
import java.util.Collections
import java.util.IdentityHashMap

enum class CaptureMode { NONE, WIREFRAME, WIREFRAME_SCREENSHOT }

object CaptureState {
    /**
     * Starts at NONE until a caller, such as the launcher, sets it.
     */
    @JvmField var mode = CaptureMode.NONE
    @JvmField var context: Context? = null
    @JvmField var tracker = FrameTracker()
    /**
     * Built when CaptureState is first loaded, which also starts the recorder's capture thread.
     */
    @JvmField var recorder = ScreenshotRecorder()
    @JvmField val status = CaptureStatus()
    /**
     * The default sink drops every frame, so the field is never null and delivery needs no check.
     */
    @JvmField var frameSink = FrameSink { _, _ -> }
    @JvmField val listeners = ArrayList<WireframeListener>()
    @JvmField var maskProvider: MaskProvider? = null
}

class FrameTracker {
    @JvmField var timestamp = 0L
    @JvmField var orientation = Orientation.PORTRAIT
    @JvmField var changed = false
    // Insertion order: the first entry is the root.
    @JvmField val views = LinkedHashMap<View, ViewWireframe>()
    @JvmField var anchor: ViewWireframe? = null
    /**
     * One reused Point; NodeShifter adds its x and y to each node's bounds.
     */
    @JvmField val offset = Point()
    // By instance, as processFrame moves each instance once.
    @JvmField val shifted: MutableSet<ViewWireframe> = Collections.newSetFromMap(IdentityHashMap())
    @JvmField val pipeline = FrameQueue()
}

class FrameQueue {
    @JvmField var keyFrame: Frame? = null
    @JvmField var screenshotFrame: Frame? = null
    @JvmField var pendingFrame: Frame? = null
    /**
     * Starts as a scheduler around a fresh StateSignal. It is typed Any?, so readers must cast it.
     */
    @JvmField var controller: Any? = FrameScheduler(StateSignal())
}

class CaptureStatus { @JvmField var active = false }

/**
 * keyFrameReady travels with each frame, letting a sink tell frames that complete a key frame from
 * others.
 */
fun interface FrameSink { fun onFrame(frame: Frame, keyFrameReady: Boolean) }

fun interface WireframeListener { fun onNewWireframe(frame: Frame, stats: FrameStats) }

/**
 * May return null as well as a list of rects.
 */
fun interface MaskProvider { fun onScreenMasksRequested(): List<Rect>? }
