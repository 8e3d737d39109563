/*
 * Runs DispatchRunnable jobs against Android framework objects under Robolectric and checks their
 * effects. Each test builds a target, calls go with a kind number, and then inspects state, logs,
 * databases or queued work. Queue-based jobs are watched through onQueue, so reads happen on the
 * queue's own thread, and main-looper work runs only when idle() drains it. Tests that change
 * SDK_INT or relaunchMethod put them back when they finish.
 */
package app.dispatch

import android.app.Activity
import android.content.*
import android.content.res.AssetManager
import android.database.DatabaseUtils.queryNumEntries
import android.database.sqlite.SQLiteDatabase
import android.os.*
import androidx.lifecycle.Lifecycle.*
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.local.*
import compat.*
import io.sentry.*
import io.sentry.android.core.internal.modules.AssetsModulesLoader
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.Future
import java.util.zip.*
import model.ChangeBatch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers.*
import sun.misc.Unsafe

@RunWith(RobolectricTestRunner::class)
class DispatchAndroidJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Robolectric holds main-looper tasks until the looper is idled, so callbacks posted by a job
     * run only here.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Returns the messages logged under the tag, oldest first, as captured by ShadowLog.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun processLifecycle() {
        // Sets the owner's a and b, clears c and d, resumes its registry, runs kind 3, and returns
        // the resulting state together with c and d.
        fun owner(a: Int, b: Int) = ProcessLifecycleOwner().run {
            this.a = a; this.b = b; c = false; d = false; f.handleLifecycleEvent(Event.ON_RESUME)
            go(this, 3)
            listOf(f.currentState, c, d)
        }
        // Expected outcomes: a and b both 0 give CREATED with c and d set; both 1 leave the state
        // RESUMED; a at 1 with b at 0 gives STARTED with only c set.
        assertEquals(listOf(State.CREATED, true, true), owner(0, 0))
        assertEquals(listOf(State.RESUMED, false, false), owner(1, 1))
        assertEquals(listOf(State.STARTED, true, false), owner(1, 0))
    }

    /**
     * Waits up to 500 polls of 10 ms for at least two runs, cancels the scheduled future without
     * interrupting it, and then checks that the run count stays fixed for 100 ms. Every read goes
     * through onQueue, so it is ordered with the queue's own work.
     */
    private fun repeats(q: Any?, task: () -> Any?, runs: () -> Int) {
        q as scheduling.WorkQueue
        repeat(500) { if (onQueue(q, runs) < 2) Thread.sleep(10) }
        assertTrue(onQueue(q, runs) >= 2)
        // cancel returns true only if the future had not already finished or been cancelled, which
        // shows the job was still scheduled.
        assertTrue(onQueue(q) { (task() as Future<*>).cancel(false) })
        val n = onQueue(q, runs)
        Thread.sleep(100)
        assertEquals(n, onQueue(q, runs))
    }

    @Test
    fun backfillAndGcRepeat() {
        e_2.g = 10
        val v = V_2()
        // With three pending entries, the first pass logs 3 documents written and the next pass
        // finds none and logs 0.
        val b = backfill.BackfillScheduler(e_2(v).apply { pending = 3 }, scheduling.WorkQueue())
        go(b, 5)
        repeats(b.queue, { b.task }) { v.actions.size }
        assertEquals(listOf("Documents written: 3", "Documents written: 0"), logs("IndexBackfiller").take(2))
        assertEquals(setOf("Backfill Indexes"), v.actions.toSet())
        x_2.d = 10
        val w = V_2()
        val x = x_2()
        val g = gc.GarbageScheduler(q_2(w), x, scheduling.WorkQueue())
        go(g, 6)
        // hasRun is already true straight after go, before the test waits for any repeat.
        assertTrue(g.hasRun)
        repeats(g.queue, { g.task }) { x.collections }
        assertEquals(setOf("Collect garbage"), w.actions.toSet())
    }

    @Test
    fun overlayMigration() {
        // In-memory database in which mutation_queues lists u1 twice and u2 once, yet each user
        // ends up with only one saved entry.
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE data_migrations (migration_name TEXT)")
        db.execSQL("CREATE TABLE mutation_queues (uid TEXT)")
        db.execSQL("INSERT INTO mutation_queues VALUES ('u1'), ('u1'), ('u2')")
        val v = V_2(db)
        val (u1, u2) = listOf("u1", "u2").map { auth.UserAccount(it) }
        v.queues[u1] = Q_2().apply { batches.addAll(listOf(ChangeBatch(listOf("d1", "d2")), ChangeBatch(listOf("d2")))) }
        v.queues[u2] = Q_2().apply { batches += ChangeBatch(listOf("d3")) }
        v.g.docs["d1"] = "D1"
        // With no BUILD_OVERLAYS row, the run saves nothing.
        go(Z_2(v), 7)
        assertTrue(v.g.saved.isEmpty())
        db.execSQL("INSERT INTO data_migrations VALUES ('OTHER'), ('BUILD_OVERLAYS')")
        go(Z_2(v), 7)
        // Each user gets one saved map of every document in its batches. u1's d2 appears in two
        // batches but only once in the map, and documents absent from g.docs map to null. Sorting
        // by the user's string keeps the order fixed.
        assertEquals(listOf(u1 to mapOf("d1" to "D1", "d2" to null), u2 to mapOf("d3" to null)), v.g.saved.sortedBy { "${it.first}" })
        // Only the BUILD_OVERLAYS row is removed and OTHER stays, so the count drops from 2 to 1.
        assertEquals(1, queryNumEntries(db, "data_migrations"))
        db.execSQL("INSERT INTO data_migrations VALUES ('BUILD_OVERLAYS')")
        // A batch entry that is not a ChangeBatch makes the run throw, and the count staying at 2
        // shows the marker row is kept when it fails.
        v.queues[u2]!!.batches += "bad"
        assertThrows(ClassCastException::class.java) { go(Z_2(v), 7) }
        assertEquals(2, queryNumEntries(db, "data_migrations"))
    }

    @Test
    fun queueIsStored() {
        val p = app.getSharedPreferences("q", 0)
        // Each element is followed by the separator, so a and b are stored as "a,b,", and an empty
        // deque then overwrites the value with an empty string.
        go(prefs.PersistedQueue(ArrayDeque(listOf("a", "b")), p, "q", ","), 8)
        assertEquals("a,b,", p.getString("q", null))
        go(prefs.PersistedQueue(ArrayDeque<String>(), p, "q", ","), 8)
        assertEquals("", p.getString("q", null))
    }

    @Test
    fun messagingTimeout() {
        val d = com.google.firebase.messaging.D_2(Intent("act"), TaskCompletionSource())
        // Each of the two runs logs the timeout message once, and the completion source ends up
        // complete.
        go(d, 9)
        go(d, 9)
        assertEquals(List(2) { "Service took too long to process intent: act finishing." }, logs("FirebaseMessaging"))
        assertTrue(d.b.task.isComplete)
    }

    @Test
    fun modulesLoad() {
        val seen = ArrayList<Any?>()
        // The proxy logger answers true to every boolean query and records the second argument of
        // each call it receives.
        val opts = SentryOptions().apply { isDebug = true; setLogger(proxy<ILogger> { _, a -> seen += a[1] }) }
        val missing = AssetsModulesLoader(app, opts)
        // With no modules asset in the app, the loader logs the not-found format and yields an
        // empty map.
        go(missing, 17)
        assertEquals(listOf("%s file was not found."), seen)
        assertEquals(emptyMap<String, String>(), missing.getOrLoadModules())
        // A temporary APK holding assets/sentry-external-modules.txt lets a real AssetManager
        // serve that file through addAssetPath.
        val apk = File.createTempFile("mod", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/sentry-external-modules.txt"))
            it.write("a:b:1\nc:2\n".toByteArray())
        }
        val am = AssetManager().apply { addAssetPath(apk.path) }
        // Both overrides make the wrapped context hand out am, whether it is asked directly or
        // through getApplicationContext.
        val l = AssetsModulesLoader(object : ContextWrapper(app) {
            override fun getAssets() = am
            override fun getApplicationContext() = this
        }, opts)
        go(l, 17)
        assertEquals("Extracted %d modules from resources.", seen.last())
        // The expected map keys each line by everything before its last colon, so "a:b:1" becomes
        // "a:b" to "1".
        assertEquals(mapOf("a:b" to "1", "c" to "2"), l.getOrLoadModules())
    }

    @Test
    fun handlerMessage() {
        val h = looper.MessageHandler(Looper.getMainLooper())
        // The check comes after idle() because the handler sits on the main looper, which
        // Robolectric does not drain by itself.
        go(h, 27)
        idle()
        assertEquals(1, h.lastWhat)
    }

    /**
     * Counts recreate calls instead of recreating, so a test can read how often a job asked for a
     * recreate.
     */
    class Spy : Activity() {
        var n = 0
        override fun recreate() { n++ }
    }

    private fun spy() = Robolectric.buildActivity(Spy::class.java).setup().get()

    /**
     * Reads the application's private lifecycle callback list by reflection and keeps only the
     * RecreationCallbacks.
     */
    private fun callbacks() = getField<List<*>>(app, "mActivityLifecycleCallbacks").filterIsInstance<RecreationCallbacks>()

    /**
     * Sets SDK_INT for one kind 23 run and always restores 35, even if the run throws, then
     * returns the activity's recreate count.
     */
    private fun recreated(sdk: Int, a: Spy = spy()): Int {
        setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        try { go(a, 23) } finally { setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
        return a.n
    }

    @Test
    fun activityRecreation() {
        // A finished activity is not recreated, while a live one on SDK 35 is recreated once.
        assertEquals(0, recreated(35, spy().apply { finish() }))
        assertEquals(1, recreated(35))
        // On SDK 25 even an activity that was never set up is recreated once, and relaunchMethod
        // stays null.
        assertEquals(1, recreated(25, Spy()))
        assertNull(RecreateReflection.relaunchMethod)
        assertEquals(1, recreated(27))
        // No callbacks remain after the SDK 27 run.
        assertTrue(callbacks().isEmpty())
        val a = spy()
        // On SDK 25 with a set-up activity, one RecreationCallbacks is registered holding that
        // activity's token, and it is removed once the main looper is idled.
        assertEquals(1, recreated(25, a))
        val cb = callbacks().single()
        idle()
        assertTrue(callbacks().isEmpty())
        assertSame(RecreateReflection.tokenField.get(a), cb.token)
        // Unsafe writes the static relaunchMethod field directly, whatever its modifiers, and the
        // finally block below puts null back for later tests.
        val u = getStaticField<Unsafe>(Unsafe::class.java, "theUnsafe")
        val f = RecreateReflection::class.java.getField("relaunchMethod")
        fun relaunch(m: Any?) = u.putObject(u.staticFieldBase(f), u.staticFieldOffset(f), m)
        relaunch(Any::class.java.getMethod("hashCode"))
        // With a relaunch method present, SDK 27 still recreates once and leaves one callback
        // registered until the looper is idled.
        try { assertEquals(1, recreated(27)) } finally { relaunch(null) }
        assertEquals(1, callbacks().size)
        idle()
        assertTrue(callbacks().isEmpty())
    }
}
