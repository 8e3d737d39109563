/*
 * Robolectric tests of WireframeCapture on a 100x100 FrameLayout placed at (0,75) in the content
 * view, holding a 50x40 red View at (10,20). setUp resets the shared CaptureState, StatsCounters
 * and view filters, and installs a sink and a listener that append to sunk and heard; the After
 * method restores mode NONE. Tests capture with cap() into the tracker, then run frame() and check
 * the tracker, the two lists and the scheduler.
 */
package app.wireframe

import android.app.Activity
import android.graphics.*
import android.os.Looper
import android.view.View
import android.view.WindowManager.LayoutParams
import android.widget.FrameLayout
import capture.*
import common.StatsCounters
import metrics.FrameStats
import model.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import readiness.Readiness
import scheduling.FrameScheduler
import screenshot.*
import state.ReadyEntry
import util.*

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    lateinit var a: Activity
    lateinit var root: FrameLayout
    lateinit var kid: View
    val sunk = ArrayList<Pair<Frame, Boolean>>()
    val heard = ArrayList<FrameStats>()
    // A getter, since setUp replaces the tracker.
    val t get() = CaptureState.tracker
    val q get() = t.pipeline
    val st = CaptureState.status
    // The cast throws unless the pipeline's controller is a FrameScheduler.
    val stopped get() = (q.controller as FrameScheduler).stopped

    @Before
    fun setUp() {
        a = Robolectric.buildActivity(Activity::class.java).apply { get().setTheme(android.R.style.Theme_Material_NoActionBar) }.setup().get()
        root = FrameLayout(a)
        kid = View(a).apply { setBackgroundColor(Color.RED) }
        // Kid's window bounds come to (10,95)-(60,135), its margins plus root's.
        root.addView(kid, lp(50, 40, 10, 20))
        a.setContentView(FrameLayout(a).apply { addView(root, lp(100, 100, 0, 75)) })
        idle()
        CaptureState.run {
            mode = CaptureMode.WIREFRAME; context = a; tracker = FrameTracker(); recorder = ScreenshotRecorder()
            status.active = false; frameSink = FrameSink { f, k -> sunk += f to k }; maskProvider = null
            listeners.clear(); listeners += WireframeListener { _, s -> heard += s }
        }
        StatsCounters.run {
            captureNanos = 0; captureCount = 0; traversalNanos = 0; traversalCount = 0
            drawNanos = 0; drawCount = 0; maskTime = 0f; maskCount = 0; droppedCount = 0
        }
        ViewCapture.filters.clear(); ViewCapture.filtersDirty = false
    }

    @After
    fun done() = CaptureState.run { tracker = FrameTracker(); listeners.clear(); mode = CaptureMode.NONE }

    fun lp(w: Int, h: Int, x: Int, y: Int) = FrameLayout.LayoutParams(w, h).apply { leftMargin = x; topMargin = y }
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun cap(v: View = root) = WireframeCapture.captureViewWireframe(v)
    fun frame() = WireframeCapture.processFrame()
    // Wireframe ids are identity hash codes, so expected values are built the same way.
    fun id(v: View) = System.identityHashCode(v)

    // Rotations 1, 2, 3 and 0 map to Orientation.entries by index, and each update clears changed
    // and stamps the current time. Mode NONE changes neither, and a null context fails
    // requireNotNull. Readiness holds with no instance, with an empty list or with all entries
    // ready, and fails once one entry is false.
    @Test
    fun screenStateAndReadiness() {
        val d = shadowOf(a.windowManager.defaultDisplay)
        for (r in listOf(1, 2, 3, 0)) {
            d.setRotation(r); t.changed = true
            val now = System.currentTimeMillis()
            WireframeCapture.updateScreenState()
            assertEquals(Orientation.entries[r], t.orientation); assertFalse(t.changed); assertTrue(t.timestamp in now..System.currentTimeMillis())
        }
        CaptureState.mode = CaptureMode.NONE; t.changed = true; t.timestamp = 0
        WireframeCapture.updateScreenState()
        assertTrue(t.changed); assertEquals(0L, t.timestamp)
        CaptureState.mode = CaptureMode.WIREFRAME; CaptureState.context = null
        assertEquals("Required value was null.", assertThrows(IllegalArgumentException::class.java) { WireframeCapture.updateScreenState() }.message)
        Readiness.current = null
        assertTrue(WireframeCapture.isAllItemsReady())
        val items = Readiness().also { Readiness.current = it }.items
        assertTrue(WireframeCapture.isAllItemsReady())
        items.addAll(listOf(ReadyEntry(true), ReadyEntry(true)))
        assertTrue(WireframeCapture.isAllItemsReady())
        (items[1] as ReadyEntry).ready = false
        assertFalse(WireframeCapture.isAllItemsReady())
    }

    // Mode NONE captures nothing yet still returns true. In WIREFRAME, root's entry nests a second
    // node with root's id and bounds around kid, whose single shape is opaque red at kid's bounds.
    @Test
    fun captureTree() {
        CaptureState.mode = CaptureMode.NONE
        assertTrue(cap()); assertTrue(t.views.isEmpty()); assertEquals(0, StatsCounters.captureCount)
        CaptureState.mode = CaptureMode.WIREFRAME
        assertTrue(cap())
        val rr = Rect(0, 75, 100, 175); val kr = Rect(10, 95, 60, 135)
        val k = ViewWireframe(id(kid), kr, listOf(Shape(ShapeType.GENERAL, ArgbColor(Color.RED), kr, null, null, true)), emptyList(), "View")
        val w = t.views[root]
        assertEquals(ViewWireframe(id(root), rr, null, listOf(ViewWireframe(id(root), rr, null, listOf(k), "FrameLayout")), "FrameLayout"), w)
        assertTrue(t.changed); assertEquals(1, StatsCounters.captureCount); assertTrue(StatsCounters.captureNanos > 0)
        // An unchanged recapture keeps the same object and leaves changed false.
        WireframeCapture.updateScreenState()
        assertTrue(cap()); assertSame(w, t.views[root]); assertFalse(t.changed)
    }

    // A filter returning true, alpha 0, INVISIBLE with the String "true" as tag, and plain
    // INVISIBLE each drop root's entry and set changed. Only a Boolean true tag keeps an invisible
    // root, and capture then returns false.
    @Test
    fun hiddenViewDropsEntry() {
        val tag = R.id.capture_wireframe_include_invisible_tag
        for (hide in listOf({ ViewCapture.filters += ViewFilter(0) { true } }, { root.alpha = 0f },
                { root.setTag(tag, "true"); root.visibility = View.INVISIBLE }, { root.visibility = View.INVISIBLE })) {
            root.visibility = View.VISIBLE; root.alpha = 1f; ViewCapture.filters.clear()
            cap(); WireframeCapture.updateScreenState()
            hide()
            assertTrue(cap()); assertNull(t.views[root]); assertTrue(t.changed)
        }
        root.setTag(tag, true)
        assertFalse(cap()); assertFalse(t.views[root]!!.children[0].visible)
        val gone = ViewFilter(0) { false }.apply { removed = true }
        val f5 = ViewFilter(5) { true }; val f1 = ViewFilter(1) { null }
        // When the dirty flag is set, capture drops the removed filter and sorts the rest by
        // number, f1 before f5; f1's null leaves the choice open and f5's true hides root.
        ViewCapture.filters += listOf(gone, f5, f1); ViewCapture.filtersDirty = true
        root.visibility = View.VISIBLE
        assertTrue(cap()); assertNull(t.views[root])
        assertEquals(listOf(f1, f5), ViewCapture.filters); assertFalse(ViewCapture.filtersDirty)
    }

    // A dim view captures with bounds open to Int.MAX_VALUE and one shape over the whole Int
    // range; dim amount 1 gives an opaque shape, 0.5 gives alpha 127 on zero RGB.
    @Test
    fun dimTakesRootBounds() {
        val (full, v) = List(2) { View(a).also { (root.parent as FrameLayout).addView(it, lp(4, 4, 5, 7)) } }
        idle()
        for ((x, amt) in listOf(full to 1f, v to .5f)) x.layoutParams = LayoutParams().apply { flags = LayoutParams.FLAG_DIM_BEHIND; dimAmount = amt }
        cap(full); assertTrue(t.views.remove(full)!!.shapes!![0].opaque)
        cap(); cap(v)
        val w = t.views[v]!!; val M = Int.MAX_VALUE; val m = Int.MIN_VALUE
        assertEquals(Rect(5, 7, M, M), w.bounds)
        assertEquals(listOf(Shape(ShapeType.GENERAL, ArgbColor(127 shl 24), Rect(m, m, M, M), null, null, false)), w.shapes)
        frame()
        // Shifted by (0,-75) and held to root: top 7 becomes -68, the open right and bottom become
        // 100, and the shape takes root's (0,0,100,100).
        assertEquals(Rect(5, -68, 100, 100), w.bounds); assertEquals(Rect(0, 0, 100, 100), w.shapes!![0].bounds)
    }

    // Root's top of 75 gives an offset of (0,-75), applied once, so a second frame leaves the
    // bounds as they are. Stats go from nanoseconds to milliseconds (2.5e6 gives 2.5), and the
    // counters reset after each report.
    @Test
    fun frameShiftsOnceAndIsSent() {
        cap(); cap(); val n = StatsCounters.captureNanos; StatsCounters.maskTime = 2.5e6f; StatsCounters.droppedCount = 4
        val w = t.views[root]!!; val k = w.children[0].children[0]; val kr = Rect(10, 20, 60, 60); val rr = Rect(0, 0, 100, 100)
        frame()
        assertEquals(Point(0, -75), t.offset); assertSame(w, t.anchor); assertTrue(w in t.shifted)
        assertEquals(listOf(rr, kr, kr), listOf(w.bounds, k.bounds, k.shapes!![0].bounds))
        heard[0].run { assertEquals(listOf(n / 1e6f, 2, 2.5f, 4), listOf(captureMillis, captureCalls, maskMillis, droppedCalls)) }
        val (f, flag) = sunk[0]; val s = f.scenes.single()
        assertFalse(flag); assertNotSame(w.bounds, s.bounds)
        assertEquals(listOf("1", t.timestamp, rr, t.orientation, SceneOrigin.DEVICE, listOf(w)), listOf(s.id, s.timestamp, s.bounds, s.orientation, s.origin, s.views))
        frame()
        assertEquals(listOf(rr, kr), listOf(w.bounds, k.bounds))
        assertEquals(0f to 0, heard[1].run { captureMillis to droppedCalls })
        StatsCounters.run { assertEquals(0, captureNanos + captureCount + maskTime.toLong() + droppedCount) }
        // The third frame reaches the sink but not the listeners.
        WireframeCapture.updateScreenState(); frame()
        assertEquals(3 to 2, sunk.size to heard.size)
        // A new capture clears the offset, the anchor and the shifted set.
        cap()
        assertEquals(Point(0, 0), t.offset); assertNull(t.anchor); assertFalse(w in t.shifted)
    }

    // With no views, frame() ends the session: it clears the key and screenshot frames, stops the
    // scheduler and sends nothing.
    @Test
    fun noViewsStops() {
        val f = Frame(emptyList())
        q.keyFrame = f; q.screenshotFrame = f; st.active = true; t.changed = true
        frame()
        assertFalse(st.active); assertNull(q.keyFrame); assertNull(q.screenshotFrame)
        assertTrue(stopped); assertTrue(sunk.isEmpty() && heard.isEmpty())
    }

    // In WIREFRAME_SCREENSHOT, the first frame is sent and kept as keyFrame. The second loads the
    // provider's masks, is sent as screenshotFrame and sets the target state to 1. The third sends
    // nothing but stores pendingFrame and stops, and the fourth sends it. Sink flags come out
    // false, true, false.
    @Test
    fun screenshotSequence() {
        CaptureState.mode = CaptureMode.WIREFRAME_SCREENSHOT
        val masks = listOf(Rect(0, 0, 10, 10)); val rec = CaptureState.recorder
        CaptureState.maskProvider = MaskProvider { masks }
        cap(); cap()
        assertEquals(listOf(PendingView(root, t.views[root])), rec.pendingViews)
        frame()
        assertSame(sunk[0].first, q.keyFrame); assertTrue(st.active)
        frame()
        assertSame(masks, rec.masks); assertSame(sunk[1].first, q.screenshotFrame); assertTrue(st.active)
        assertEquals(1, ((q.controller as FrameScheduler).target as StateSignal).state)
        val end = System.currentTimeMillis() + 5000
        // The screenshot arrives asynchronously, so this polls for up to five seconds.
        while (rec.screenshot == null && System.currentTimeMillis() < end) Thread.sleep(5)
        // (5,5) lies outside kid's (10,20)-(60,60) in root, so it reads black; (30,30) lies inside
        // and reads red.
        rec.screenshot!!.run { assertEquals(listOf(100, 100, Color.BLACK, Color.RED), listOf(width, height, getPixel(5, 5), getPixel(30, 30))) }
        frame()
        assertEquals(2, sunk.size); assertNotNull(q.pendingFrame); assertFalse(st.active); assertTrue(stopped)
        frame()
        assertEquals(listOf(false, true, false), sunk.map { it.second })
    }

    // Kid's pending entry is replaced by one with a null wireframe when kid turns invisible. Root,
    // captured in WIREFRAME mode, adds no entry, and two frames end inactive.
    @Test
    fun pendingEntryAndEmptyBatch() {
        cap()
        CaptureState.mode = CaptureMode.WIREFRAME_SCREENSHOT
        cap(kid); kid.visibility = View.INVISIBLE; cap(kid)
        assertEquals(listOf(PendingView(kid, null)), CaptureState.recorder.pendingViews)
        frame(); frame()
        assertFalse(st.active); assertNull(q.keyFrame); assertNull(q.screenshotFrame)
    }
}
