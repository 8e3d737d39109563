/*
 * Turns on-screen views into wireframe trees and assembles them into frames for a capture
 * pipeline, and also implements several small unrelated interface methods. The companion functions
 * share global state through CaptureState. updateScreenState stamps the time and orientation onto
 * the tracker. captureViewWireframe stores each view's wireframe in tracker.views and marks
 * changes. processFrame then fills open edges from the first wireframe, shifts wireframes by the
 * tracker offset, resets the timing counters and hands a Frame to the sink, the listeners and,
 * outside plain WIREFRAME mode, a screenshot worker thread. The instance methods deal with thread
 * pools, profile-install logging, media data sources, card shadow padding and task continuations.
 */
package app.wireframe

import actions.Action
import app.dispatch.ThreadFactoryUtil
import app.dispatch.ResultCallback
import auth.AuthError
import callbacks.NodeShifter
import capture.CaptureMode
import capture.CaptureState
import card.CardLayout
import card.RoundedBackground
import card.ShadowMetrics
import common.StatsCounters
import common.VersionPolicy
import common.VersionSource
import components.DependencyContainer
import components.InstanceFactory
import delegates.CardDelegate
import identity.ViewIdentity
import labels.ViewLabels
import lists.ListOps
import lookup.StringLookup
import measure.ConfigSupplier
import measure.Measurement
import media.DataSourceBinder
import metrics.FrameStats
import model.Frame
import model.Orientation
import model.Scene
import model.SceneOrigin
import model.Shape
import model.ShapeType
import model.ViewWireframe
import modules.SelectionResult
import profile.ProfileInstallHook
import readiness.Readiness
import scheduling.FrameScheduler
import screenshot.CaptureThread
import screenshot.PendingView
import screenshot.PrepareStep
import screenshot.ViewMatch
import shifting.ShapeShifter
import sorting.OrderComparator
import state.ReadyEntry
import storage.StorageManager
import tasks.ProcessTask
import util.ArgbColor
import util.FilterRules
import util.StateSignal
import visitors.FlagVisitor
import work.QueuedTask
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.Rect
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.util.Log
import android.view.Surface
import android.view.View
import android.view.WindowManager
import com.google.android.gms.internal.measurement.zzqp
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.local.E_2
import traversal.ViewDispatcher
import java.io.IOException
import java.io.Serializable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class WireframeCapture() : InstanceFactory, ProfileInstallHook, DataSourceBinder, ResultCallback, StringLookup,
    Continuation<Any?, Any?>, E_2, VersionPolicy, Action, Measurement, ConfigSupplier {

    constructor(storageManager: StorageManager, samWithReceiverResolvers: List<*>) : this()

    companion object {
        // @Volatile makes a write from one thread visible to reads on other threads without
        // locking; the field starts as null.
        @Volatile
        @JvmField
        var instance: WireframeCapture? = null

        @JvmField
        val fallbackInstance = WireframeCapture()

        @JvmField
        val defaultInstance = WireframeCapture()

        // Does nothing while the capture mode is NONE. Otherwise it needs CaptureState.context and
        // throws IllegalArgumentException when it is null, before the tracker is touched.
        @JvmStatic
        fun updateScreenState() {
            if (CaptureState.mode != CaptureMode.NONE) {
                val context = CaptureState.context ?: throw IllegalArgumentException("Required value was null.")
                val tracker = CaptureState.tracker
                tracker.timestamp = System.currentTimeMillis()
                val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val rotation = windowManager.defaultDisplay.rotation
                // ROTATION_0, and any value not listed here, maps to PORTRAIT.
                tracker.orientation = when (rotation) {
                    Surface.ROTATION_90 -> Orientation.LANDSCAPE
                    Surface.ROTATION_180 -> Orientation.PORTRAIT_REVERSED
                    Surface.ROTATION_270 -> Orientation.LANDSCAPE_REVERSED
                    else -> Orientation.PORTRAIT
                }
                // Clearing the flag here means processFrame notifies listeners only when a view
                // capture made after this call has changed tracker.views.
                tracker.changed = false
            }
        }

        @JvmStatic
        fun isAllItemsReady(): Boolean {
            val readiness = Readiness.current
            // This returns false at the first entry that is not ready. No record, or an empty
            // list, counts as ready.
            if (readiness != null && readiness.items.isNotEmpty()) {
                val items = readiness.items
                for (index in items.indices) {
                    if (!(items[index] as ReadyEntry).ready) {
                        return false
                    }
                }
            }
            return true
        }

        // Builds a wireframe for a root view and stores it in tracker.views under that view.
        // Returns the flag left by the FlagVisitor traversal. Returns true when capture is off or
        // the view yields no wireframe.
        @JvmStatic
        fun captureViewWireframe(view: View): Boolean {
            if (CaptureState.mode != CaptureMode.NONE) {
                val tracker = CaptureState.tracker
                val capture = ViewCapture.instance
                StatsCounters.captureCount++
                val startNanos = System.nanoTime()
                val wireframe: ViewWireframe? = try {
                    run<ViewWireframe?> capture@{
                        // Filters are pruned and re-sorted lazily, once each time the dirty flag
                        // is set, before any capture uses them; the sort is skipped for zero or
                        // one entry.
                        if (ViewCapture.filtersDirty) {
                            ViewCapture.filtersDirty = false
                            val filters = ViewCapture.filters
                            filters.removeAll(FilterRules.PURGE)
                            if (filters.size > 1) {
                                filters.sortWith(OrderComparator(2))
                            }
                        }
                        // An invisible view is skipped unless its include-invisible tag holds
                        // true. A missing tag, or one that is not a Boolean, makes the as? cast
                        // give null, which counts as false.
                        if (view.visibility != View.VISIBLE) {
                            val includeInvisible = view.getTag(R.id.capture_wireframe_include_invisible_tag) as? Boolean
                            if (includeInvisible == null || !includeInvisible) {
                                return@capture null
                            }
                        }
                        // A null result here later removes any earlier entry this view had in
                        // tracker.views.
                        if (view.alpha == 0f || ViewCapture.isIgnored(view)) {
                            return@capture null
                        }
                        // Only a window whose params are WindowManager.LayoutParams can be treated
                        // as dimming; any other params type gives null.
                        val params: WindowManager.LayoutParams? = view.layoutParams as? WindowManager.LayoutParams
                        val shapes = ArrayList<Shape>()
                        val bounds: Rect
                        val location = ViewCapture.location
                        // getLocationOnScreen fills the shared array in place. viewRect is then
                        // the view's size moved to its screen position: a 100x50 view at (20, 30)
                        // gives (20, 30, 120, 80).
                        view.getLocationOnScreen(location)
                        val viewRect = Rect(0, 0, view.width, view.height)
                        viewRect.offset(location[0], location[1])

                        // A dimming window covers everything behind it; its open edges are resolved later
                        if (params != null && (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND) == WindowManager.LayoutParams.FLAG_DIM_BEHIND && params.dimAmount > 0f) {
                            // Left and top stay at the view's screen origin, while right and
                            // bottom are open (MAX_VALUE) until processFrame fills them from the
                            // root's bounds.
                            bounds = Rect(location[0], location[1], Int.MAX_VALUE, Int.MAX_VALUE)
                            // Only the alpha byte is set, so the colour is black. For example,
                            // dimAmount 0.5 gives (127.5).toInt() = 127, which yields 0x7F000000.
                            val dimColor = ((255 * params.dimAmount).toInt() shl 24)
                            val opaque = params.dimAmount == 1f
                            // All four edges of the dim shape are open. It is marked opaque only
                            // when dimAmount is exactly 1.
                            val dimShape = Shape(ShapeType.GENERAL, ArgbColor(dimColor), Rect(Int.MIN_VALUE, Int.MIN_VALUE, Int.MAX_VALUE, Int.MAX_VALUE), null, null, opaque)
                            shapes.add(dimShape)
                        } else {
                            bounds = Rect(viewRect)
                        }

                        // The node tree is always captured from the view's own screen rect, even
                        // when the wireframe bounds are widened for dimming.
                        val node = capture.captureNode(view, viewRect, viewRect, 1f, 1f)
                        val id = ViewIdentity.idOf(view)
                        ViewWireframe(id, bounds, if (shapes.isEmpty()) null else shapes, listOf(node), ViewLabels.labelOf(view))
                    }
                } finally {
                    // Running in finally means the elapsed time is added even when the capture
                    // throws.
                    val elapsedNanos = System.nanoTime() - startNanos
                    StatsCounters.captureNanos += elapsedNanos
                }

                val views = tracker.views
                val previous = views[view]
                // The check uses equals, so an equal new wireframe leaves the map, the anchor and
                // the changed flag untouched.
                if (previous != wireframe) {
                    if (wireframe != null) {
                        views[view] = wireframe
                    } else {
                        views.remove(view)
                    }
                    // When the anchor is replaced or removed, the offset is zeroed so that the
                    // next processFrame call picks a new anchor and offset.
                    if (previous === tracker.anchor) {
                        tracker.offset.set(0, 0)
                        tracker.anchor = null
                    }
                    // The replaced wireframe leaves the shifted set. The new one is not in that
                    // set, so processFrame will offset it.
                    if (previous != null) {
                        tracker.shifted.remove(previous)
                    }
                    tracker.changed = true
                }
                // In screenshot mode the pending list keeps one entry per view. Older matches are
                // removed first, and even a null wireframe is recorded.
                if (CaptureState.mode == CaptureMode.WIREFRAME_SCREENSHOT) {
                    val recorder = CaptureState.recorder
                    val pending = recorder.pendingViews
                    ListOps.removeMatching(pending, ViewMatch(view, 1))
                    pending.add(PendingView(view, wireframe))
                }
                if (wireframe != null) {
                    val visible = kotlin.jvm.internal.Ref.BooleanRef()
                    visible.element = true
                    // FlagVisitor may clear visible.element while it walks the tree; the caller
                    // receives whatever flag is left.
                    ViewDispatcher.traverse(wireframe, FlagVisitor(visible, 0))
                    return visible.element
                }
            }
            return true
        }

        // Needs tracker.views to be filled by captureViewWireframe first. Builds a single-scene
        // Frame, and in modes other than WIREFRAME it moves that frame through the key, screenshot
        // and pending slots of tracker.pipeline.
        @JvmStatic
        fun processFrame() {
            if (CaptureState.mode != CaptureMode.NONE) {
                val tracker = CaptureState.tracker
                // A snapshot of the map's values. The first value the map yields acts as the root.
                val wireframes = tracker.views.values.toList()
                val root: ViewWireframe? = wireframes.firstOrNull()
                var submitted = false
                if (root != null) {
                    val rootBounds: Rect
                    // The first time, the root becomes the anchor, and the offset is the negative
                    // of its top-left corner, so the root is moved to (0, 0). A root at (20, 30)
                    // gives an offset of (-20, -30).
                    if (!tracker.shifted.contains(root)) {
                        tracker.offset.set(-root.bounds.left, -root.bounds.top)
                        tracker.anchor = root
                        rootBounds = root.bounds
                    } else if (tracker.offset.x != 0 || tracker.offset.y != 0) {
                        rootBounds = Rect(root.bounds)
                        rootBounds.offset(-tracker.offset.x, -tracker.offset.y)
                    } else {
                        rootBounds = root.bounds
                    }
                    // Open edges (MIN_VALUE / MAX_VALUE) take the root's bounds
                    for (index in wireframes.indices) {
                        val wireframe = wireframes[index]
                        val shapes = wireframe.shapes
                        if (shapes != null) {
                            for (shapeIndex in shapes.indices) {
                                val shapeBounds = shapes[shapeIndex].bounds
                                if (shapeBounds.left == Int.MIN_VALUE) shapeBounds.left = rootBounds.left
                                if (shapeBounds.top == Int.MIN_VALUE) shapeBounds.top = rootBounds.top
                                if (shapeBounds.right == Int.MAX_VALUE) shapeBounds.right = rootBounds.right
                                if (shapeBounds.bottom == Int.MAX_VALUE) shapeBounds.bottom = rootBounds.bottom
                            }
                        }
                        val bounds = wireframe.bounds
                        if (bounds.left == Int.MIN_VALUE) bounds.left = rootBounds.left
                        if (bounds.top == Int.MIN_VALUE) bounds.top = rootBounds.top
                        if (bounds.right == Int.MAX_VALUE) bounds.right = rootBounds.right
                        if (bounds.bottom == Int.MAX_VALUE) bounds.bottom = rootBounds.bottom
                    }
                    // The shifted set makes sure each wireframe is offset only once across frames.
                    // With offset (-20, -30), a wireframe at (20, 30) moves to (0, 0).
                    if (tracker.offset.x != 0 || tracker.offset.y != 0) {
                        val shiftShape = ShapeShifter(tracker, 13)
                        for (index in wireframes.indices) {
                            val wireframe = wireframes[index]
                            if (!tracker.shifted.contains(wireframe)) {
                                wireframe.bounds.offset(tracker.offset.x, tracker.offset.y)
                                val shapes = wireframe.shapes
                                if (shapes != null) {
                                    for (shapeIndex in shapes.indices) {
                                        shiftShape.invoke(shapes[shapeIndex])
                                    }
                                }
                                ViewDispatcher.traverse(wireframe, NodeShifter(3, tracker, shiftShape))
                                tracker.shifted.add(wireframe)
                            }
                        }
                    }
                }

                // Nanoseconds are converted to Float milliseconds: 2,500,000 ns becomes 2.5 ms.
                // The counters are then reset, so each FrameStats covers only the time since the
                // previous processFrame call.
                val captureMillis = StatsCounters.captureNanos / 1000000.0f
                val captureCalls = StatsCounters.captureCount
                val traversalMillis = StatsCounters.traversalNanos / 1000000.0f
                val traversalCalls = StatsCounters.traversalCount
                val drawMillis = StatsCounters.drawNanos / 1000000.0f
                val drawCalls = StatsCounters.drawCount
                val maskMillis = StatsCounters.maskTime / 1000000.0f
                val maskCalls = StatsCounters.maskCount
                val droppedCalls = StatsCounters.droppedCount
                val stats = FrameStats(captureMillis, captureCalls, traversalMillis, traversalCalls, drawMillis, drawCalls, maskMillis, maskCalls, droppedCalls)
                StatsCounters.captureNanos = 0L
                StatsCounters.captureCount = 0
                StatsCounters.traversalNanos = 0L
                StatsCounters.traversalCount = 0
                StatsCounters.drawNanos = 0L
                StatsCounters.drawCount = 0
                StatsCounters.maskTime = 0.0f
                StatsCounters.maskCount = 0
                StatsCounters.droppedCount = 0
                val timestamp = tracker.timestamp
                val first = wireframes.firstOrNull()
                // The scene's screen bounds are a copy of the first wireframe's bounds after
                // shifting, or an empty Rect when there is none.
                val screenBounds = if (first != null) Rect(first.bounds) else Rect()
                val orientation = tracker.orientation
                val origin = SceneOrigin.DEVICE
                val scenes = listOf(Scene("1", timestamp, screenBounds, orientation, origin, wireframes))
                val frame = Frame(scenes)
                val queue = tracker.pipeline
                val changed = tracker.changed
                // An empty scene turns capture status off, clears the key and screenshot frames
                // and stops the scheduler. Nothing reaches the sink or the listeners.
                if (scenes.first().views.isEmpty()) {
                    CaptureState.status.active = false
                    queue.keyFrame = null
                    queue.screenshotFrame = null
                    (queue.controller as FrameScheduler).stop()
                    return
                }
                // The frame goes to the sink unless a screenshot is outstanding with no pending
                // frame. The flag is true only when a key frame exists and no frame is pending.
                if (queue.screenshotFrame == null || queue.pendingFrame != null) {
                    CaptureState.frameSink.onFrame(frame, queue.keyFrame != null && queue.pendingFrame == null)
                }
                // Listeners hear only about frames whose views changed since updateScreenState
                // last cleared the flag.
                if (changed) {
                    for (listener in CaptureState.listeners) {
                        listener.onNewWireframe(frame, stats)
                    }
                }
                // Outside WIREFRAME mode, frames fill the slots in order. The first non-empty
                // frame becomes keyFrame. The next becomes screenshotFrame and is handed to the
                // capture thread. While that job runs, the next frame is held as pendingFrame and
                // the scheduler stops.
                if (CaptureState.mode != CaptureMode.WIREFRAME) {
                    if (queue.keyFrame == null) {
                        CaptureState.status.active = true
                        queue.keyFrame = frame
                        return
                    }
                    if (queue.screenshotFrame == null) {
                        val recorder = CaptureState.recorder
                        val maskProvider = CaptureState.maskProvider
                        // Masks are fetched on this thread before the job is queued; they are null
                        // when there is no mask provider.
                        recorder.masks = maskProvider?.onScreenMasksRequested()
                        queue.screenshotFrame = frame
                        ((queue.controller as FrameScheduler).target as StateSignal).post(1)
                        val scheduler = recorder.scheduler
                        val prepare = PrepareStep(recorder, 1)
                        val process = ProcessTask(4, recorder, frame)
                        val task = QueuedTask(prepare, process)
                        val thread = scheduler.target as CaptureThread
                        // notifyAll must run while holding the thread's monitor, or it throws
                        // IllegalMonitorStateException. The task is handed over only if the thread
                        // is not both alive and busy and the prepare step returns true.
                        synchronized(thread.lock) {
                            val busy = synchronized(thread.lock) {
                                thread.isAlive && thread.busy.get()
                            }
                            if (!busy) {
                                if (prepare.invoke() as Boolean) {
                                    thread.task = task
                                    (thread.lock as java.lang.Object).notifyAll()
                                    submitted = true
                                }
                            }
                        }
                        CaptureState.status.active = submitted

                        // When nothing was submitted, both frames are cleared, so the next frame
                        // starts the sequence again as a key frame.
                        if (!submitted) {
                            queue.keyFrame = null
                            queue.screenshotFrame = null
                            return
                        }
                    } else if (queue.pendingFrame == null) {
                        CaptureState.status.active = false
                        queue.pendingFrame = frame
                        (queue.controller as FrameScheduler).stop()
                    }
                }
            }
        }
    }
    /**
     * A cached pool creates threads on demand and reuses idle ones. The thread factory is given
     * the pattern grpc-okhttp-%d.
     */
    public override fun createThreadPool(): Any = Executors.newCachedThreadPool(ThreadFactoryUtil.threadFactory("grpc-okhttp-%d"))
    /**
     * shutdown stops new submissions, but tasks already submitted still run.
     */
    public override fun shutdownExecutor(executor: Any) { (executor as ExecutorService).shutdown() }
    /**
     * Codes 6, 7 and 8 are logged as errors together with the throwable, and all other codes at
     * debug level. An unlisted code, such as 9, logs an empty message.
     */
    public override fun logInstallResult(result: Int, error: Serializable?) { val tag = "ProfileInstaller"; val msg = when (result) { 1 -> "RESULT_INSTALL_SUCCESS"; 2 -> "RESULT_ALREADY_INSTALLED"; 3 -> "RESULT_UNSUPPORTED_ART_VERSION"; 4 -> "RESULT_NOT_WRITABLE"; 5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"; 6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"; 7 -> "RESULT_IO_EXCEPTION"; 8 -> "RESULT_PARSE_EXCEPTION"; 10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"; 11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"; else -> "" }; if (result == 7 || result == 8 || result == 6) { Log.e(tag, msg, error as Throwable?) } else { Log.d(tag, msg) } }
    /**
     * A non-zero local version sets selection to -1, and the remote version is never queried.
     * Otherwise the remote version is queried, and a non-zero result sets selection to 1. If both
     * are zero, selection keeps its initial value.
     */
    public override fun checkInstallState(context: Context, packageName: String, packageUtils: VersionSource): SelectionResult { val state = SelectionResult(); state.localVersion = packageUtils.localVersion(context, packageName); if (state.localVersion != 0) { state.selection = -1; return state }; state.remoteVersion = packageUtils.remoteVersion(context, packageName, true); if (state.remoteVersion != 0) state.selection = 1; return state }
    public override fun logCompressedProfile() { Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED") }
    @Throws(IOException::class)
    public override fun setExtractorSource(extractor: MediaExtractor, source: Any) { val sfd = source as AssetFileDescriptor; extractor.setDataSource(sfd.fileDescriptor, sfd.startOffset, sfd.length) }
    /**
     * Same slice rule as setExtractorSource, applied to a metadata retriever.
     */
    public override fun setRetrieverSource(retriever: MediaMetadataRetriever, source: Any) { val sfd = source as AssetFileDescriptor; retriever.setDataSource(sfd.fileDescriptor, sfd.startOffset, sfd.length) }
    public override fun run() {}
    /**
     * The background is updated, re-bounded and redrawn only when the radius, compat padding or
     * overlap setting differs. Without compat padding the padding is zero. Otherwise each padding
     * is rounded up, so 3.2 becomes 4, with horizontal padding used for left and right and
     * vertical padding for top and bottom.
     */
    fun updateCardPadding(delegate: CardDelegate, radius: Float) { val background = delegate.background as RoundedBackground; val card = delegate.card as CardLayout; val usePadding = card.useCompatPadding; val preventOverlap = card.preventCornerOverlap; val radiusChanged = radius != background.radius; val flagChanged = usePadding != background.compatPadding; val overlapChanged = preventOverlap != background.cornerOverlap; if (radiusChanged || flagChanged || overlapChanged) { background.radius = radius; background.compatPadding = usePadding; background.cornerOverlap = preventOverlap; background.updateBounds(null); background.invalidateSelf() }; if (!card.useCompatPadding) { delegate.setShadowPadding(0, 0, 0, 0); return }; val maxShadow = background.maxShadow; val hPad = Math.ceil(ShadowMetrics.horizontalPadding(background.radius, maxShadow, card.preventCornerOverlap).toDouble()).toInt(); val vPad = Math.ceil(ShadowMetrics.verticalPadding(background.radius, maxShadow, card.preventCornerOverlap).toDouble()).toInt(); delegate.setShadowPadding(hPad, vPad, hPad, vPad) }
    public override fun createEmptyConfig(): Any { return zzqp.zzd() }
    /**
     * Each call returns a fresh CaptureSession.
     */
    public override fun createSession(config: DependencyContainer): Any = CaptureSession()
    public override fun resolveName(s_1: String, s_2: String): String? = null
    /**
     * A failed task whose AuthError code is ERROR_INTERNAL_SUCCESS_SIGN_OUT is replaced with a
     * successful task holding null, so the steps chained after it see success. Every other task is
     * passed through unchanged.
     */
    public override fun then(task: Task<Any?>): Any? {
        if (!task.isSuccessful && task.exception is AuthError && (task.exception as AuthError).errorCode == "ERROR_INTERNAL_SUCCESS_SIGN_OUT") {
            return Tasks.forResult(null)
        }
        return task
    }
}
