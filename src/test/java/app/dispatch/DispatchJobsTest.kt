/*
 * Shared helpers, plus tests for DispatchRunnable jobs that need no Android runtime. go runs one
 * job by target and kind. boom and throws pair a thrown IllegalStateException with its assertion.
 * proxy fakes an interface by recording its calls, and onQueue runs work on a WorkQueue's
 * executor. Each test runs a job and checks what changed on the target, including what stays
 * behind after a failure.
 */
package app.dispatch

import android.hardware.camera2.CameraCaptureSession.StateCallback as S
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.params.InputConfiguration as I
import android.hardware.camera2.params.OutputConfiguration as O
import android.os.Handler as H
import android.view.Surface as V
import com.google.android.gms.tasks.TaskCompletionSource
import io.sentry.*
import io.sentry.logger.LoggerBatchProcessor
import io.sentry.metrics.MetricsBatchProcessor
import io.sentry.protocol.SentryId
import java.lang.reflect.Proxy
import java.util.concurrent.*
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.Test
import resources.*

fun go(p: Any?, t: Int) = DispatchRunnable(p, t).run()

/**
 * Its Nothing type lets it fill any expression or override, whatever the expected return type.
 */
fun boom(): Nothing = throw IllegalStateException()

/**
 * Expects exactly the IllegalStateException that boom throws.
 */
fun throws(f: () -> Unit) = assertThrows(IllegalStateException::class.java, f)

/**
 * Every call on the proxy goes to h with the method name and its arguments, or an empty array when
 * there are none. Methods returning primitive boolean get true, and all others get null.
 */
inline fun <reified T> proxy(crossinline h: (String, Array<Any?>) -> Unit): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a ->
        h(m.name, a ?: arrayOf()); if (m.returnType == Boolean::class.java) true else null
    } as T

/**
 * Runs f on the queue's executor and waits at most 5 seconds, so the read sees every task queued
 * before it, and a stuck queue fails with TimeoutException.
 */
fun <T> onQueue(q: scheduling.WorkQueue, f: () -> T): T = q.executor.submit(Callable(f)).get(5, SECONDS)

/**
 * A camera device whose close only counts calls, whose session methods do nothing and whose
 * request builders throw.
 */
class Cam : CameraDevice() {
    var closed = 0
    override fun close() { closed++ }
    override fun getId() = ""
    override fun createCaptureSession(a: List<V>, b: S, c: H?) {}
    override fun createCaptureSessionByOutputConfigurations(a: List<O>?, b: S?, c: H?) {}
    override fun createReprocessableCaptureSession(i: I, a: List<V>, b: S, c: H?) {}
    override fun createReprocessableCaptureSessionByConfigurations(i: I, a: List<O>, b: S, c: H?) {}
    override fun createConstrainedHighSpeedCaptureSession(a: List<V>, b: S, c: H?) {}
    override fun createCustomCaptureSession(i: I?, a: List<O>, m: Int, b: S, c: H?) {}
    override fun createCaptureRequest(t: Int) = boom()
    override fun createReprocessCaptureRequest(r: android.hardware.camera2.TotalCaptureResult) = boom()
}

class DispatchJobsTest {
    @Test
    fun smallOwnJobs() {
        var n = 0
        // Kind 0 runs the pending task once, which takes n to 1.
        go(PendingTask { n++ }, 0)
        assertEquals(1, n)
        val sent = ArrayList<Runnable>()
        // Kind 1 does not run the action itself but hands exactly one TaggedRunnable to the
        // sender, and running that runnable takes n to 2.
        go(Owner(Delegate({ sent += it }, { n++ })), 1)
        (sent.single() as handlers.TaggedRunnable).run()
        assertEquals(2, n)
        go(ui.DrawReporter { n++ }, 14)
        assertEquals(3, n)
        val w = widgets.WidgetState(true)
        go(w, 25)
        assertFalse(w.pending)
        go(object : hooks.CallbackTarget {}, 24)
        // Kind 24 casts its target, so any target that is not a CallbackTarget, such as a string,
        // fails with ClassCastException.
        assertThrows(ClassCastException::class.java) { go("x", 24) }
        val c = Cam()
        // Kind 99 closes the camera exactly once.
        go(c, 99)
        assertEquals(1, c.closed)
    }

    @Test
    fun oneShot() {
        var n = 0
        val o = ui.OneShotRunner { n++ }
        // The second call finds pending cleared and does nothing, so n stays at 1.
        go(o, 13)
        go(o, 13)
        assertEquals(1, n)
        assertNull(o.pending)
        val bad = Runnable { boom() }
        o.pending = bad
        // A throwing runnable stays pending, so pending is cleared only after a run completes.
        throws { go(o, 13) }
        assertSame(bad, o.pending)
    }

    @Test
    fun drainStopsOnCurrentOrThrow() {
        val ran = ArrayList<Pair<Int, Int>>()
        val e = engine.OperationRunner()
        // Each operation records its number and the queue size at the moment it runs.
        fun op(i: Int, f: () -> Unit = {}) = ops.Operation { ran += i to e.queued.size; f() }
        e.queued.addAll(listOf(op(1), op(2)))
        go(e, 15)
        // Sizes 2 and then 1 show that each operation is still queued while it runs and is removed
        // afterwards.
        assertEquals(listOf(1 to 2, 2 to 1), ran)
        assertTrue(e.queued.isEmpty())
        val rest = op(4)
        // Operation 3 sets current, so draining stops after it and rest stays queued; operation 3
        // saw a queue size of 2.
        e.queued.addAll(listOf(op(3) { e.current = "c" }, rest))
        go(e, 15)
        assertEquals(3 to 2, ran.last())
        assertEquals(listOf(rest), e.queued)
        e.current = null
        val bad = ops.Operation { boom() }
        e.queued.add(0, bad)
        // A throwing head operation stays at the head, so an operation is removed only after it
        // succeeds.
        throws { go(e, 15) }
        assertSame(bad, e.queued[0])
    }

    @Test
    fun sessionReleasesKeys() {
        val m = ResourceManager()
        val (k1, k2) = listOf("k1", "k2").map { ResourceKey(it) }
        val (e1, e2) = listOf(k1, k2).map { ResourceEntry(it) }
        m.entriesByKey += mapOf(k1 to e1, k2 to e2)
        // The session holds k1 and a key, gone, that the manager never had.
        val s = session.SessionState(m, hashSetOf(k1, ResourceKey("gone")))
        // Only k1's entry is released and removed, the unknown key is skipped, and refreshes
        // counts 1.
        go(s, 2)
        assertEquals(1, s.refreshes)
        assertEquals(listOf(true, false), listOf(e1.released, e2.released))
        assertEquals(setOf(k2), m.entriesByKey.keys)
        m.entriesByKey[k1] = ResourceEntry(k1)
        // A null key set releases every remaining entry and leaves the manager empty.
        go(session.SessionState(m, null), 2)
        assertTrue(e2.released)
        assertTrue(m.entriesByKey.isEmpty())
    }

    @Test
    fun storageStep() {
        val ok = com.google.firebase.storage.s_2 {}
        go(ok, 10)
        val bad = com.google.firebase.storage.s_2 { boom() }
        throws { go(bad, 10) }
        // Both steps record the calls k and a, the failing one included, and only the failing one
        // throws.
        assertEquals(listOf("k", "a"), ok.calls)
        assertEquals(listOf("k", "a"), bad.calls)
    }

    @Test
    fun vendorJobs() {
        val sink: (String) -> Unit = {}
        // Kind 4 installs the given function object itself as AFLogger's listener.
        go(sink, 4)
        assertSame(sink, com.appsflyer.AFLogger.listener)
        val b = com.smartlook.b_2()
        val d = com.smartlook.v0_2.d_2()
        val r = io.flutter.plugin.platform.r_2()
        val ri = io.sentry.android.replay.ReplayIntegration()
        val spy = io.sentry.android.replay.RootViewsSpy()
        val px = io.sentry.android.replay.screenshot.PixelCopyStrategy()
        val jni = io.flutter.embedding.engine.FlutterJNI()
        // Each target runs with its own kind; all six counters must reach exactly 1, and r records
        // a single false.
        listOf(b to 11, d to 12, r to 16, ri to 18, spy to 19, px to 20).forEach { go(it.first, it.second) }
        go(loading.LoaderState(bridge.BridgeHolder(jni)), 28)
        assertEquals(List(6) { 1 }, listOf(b.calls, d.calls, ri.calls, spy.calls, px.calls, jni.fontPrefetches))
        assertEquals(listOf(false), r.calls)
    }

    @Test
    fun sentryBatchesFlush() {
        val got = LinkedBlockingQueue<Any>()
        // Collects the first argument of every captureBatched call, which carries the flushed
        // batch.
        val client = proxy<ISentryClient> { m, a -> if (m.startsWith("captureBatched")) got += a[0] }
        val sched = ArrayList<Pair<Runnable, Long>>()
        // Records each schedule call's runnable and delay instead of running it.
        val ex = proxy<ISentryExecutorService> { m, a -> if (m == "schedule") sched += a[0] as Runnable to a[1] as Long }
        val opts = SentryOptions().apply { shutdownTimeoutMillis = 0 }
        val log = LoggerBatchProcessor(opts, client, ex)
        val e = SentryLogEvent(SentryId(), 1.0, "hi", SentryLogLevel.INFO)
        log.add(e)
        go(log, 21)
        // Adding the event schedules a flush at 5000 ms, and kind 21 schedules another at 0 ms;
        // running that one sends the batch holding e.
        assertEquals(listOf(5000L, 0L), sched.map { it.second })
        sched[1].first.run()
        assertEquals(listOf(e), (got.remove() as SentryLogEvents).items)
        val met = MetricsBatchProcessor(opts, client)
        val me = SentryMetricsEvent(SentryId(), 1.0, "m", "counter", 1.0)
        met.add(me)
        // The metrics batch is read with a 3-second poll because it may arrive from another
        // thread.
        go(met, 22)
        assertEquals(listOf(me), (got.poll(3, SECONDS) as SentryMetricsEvents).items)
        met.close(false)
    }

    @Test
    fun attemptListensOnTheQueue() {
        val q = scheduling.WorkQueue()
        val tcs = TaskCompletionSource<Any?>()
        var req: core.ServerRequest? = null
        val fn = functional.TaskFunction { req = it as core.ServerRequest; tcs.task }
        // Kind 26 calls fn straight away with a request that carries the connection's config.
        go(com.google.firebase.firestore.local.Q_2(q, remote.ServerConnection("cfg"), fn), 26)
        assertEquals("cfg", req!!.config)
        val gate = CountDownLatch(1)
        // Holds the queue's executor busy until the latch opens.
        q.executor.execute { gate.await(5, SECONDS) }
        tcs.setResult("ok")
        // Completing the task does not set the result yet, because its listener is queued behind
        // the blocked work.
        assertNull(req!!.result)
        gate.countDown()
        // onQueue runs after the listener, so by then the result is ok.
        assertEquals("ok", onQueue(q) { req!!.result })
    }
}
