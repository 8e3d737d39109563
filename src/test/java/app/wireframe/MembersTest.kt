/*
 * Robolectric tests that call WireframeCapture's standalone members directly: a named thread pool
 * and its shutdown, profile-install log lines, install-state selection, media data sources, card
 * shadow padding, and small factories and a task continuation.
 */
package app.wireframe

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.drawable.Drawable
import android.media.*
import android.os.ParcelFileDescriptor
import android.util.Log
import auth.AuthError
import card.*
import com.google.android.gms.internal.measurement.zzqp
import com.google.android.gms.tasks.*
import common.VersionSource
import components.DependencyContainer
import delegates.CardDelegate
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import storage.StorageManager
import java.io.File
import java.io.IOException
import java.util.concurrent.*
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class MembersTest {
    val w = WireframeCapture()

    /**
     * The pool's first thread is named grpc-okhttp-0 and, once idle in a timed wait, takes the
     * next task too. Shutdown rejects new work yet lets a running task finish.
     */
    @Test
    fun threadPool() {
        val p = w.createThreadPool() as ExecutorService
        val me = Callable { Thread.currentThread() }
        val t = p.submit(me).get(5, SECONDS)
        assertEquals("grpc-okhttp-0", t.name)
        val end = System.currentTimeMillis() + 5000
        while (t.state != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) Thread.sleep(1)
        assertSame(t, p.submit(me).get(5, SECONDS))
        val go = CountDownLatch(1)
        val f = p.submit(Callable { go.await(5, SECONDS) })
        w.shutdownExecutor(p)
        assertTrue(p.isShutdown)
        assertThrows(RejectedExecutionException::class.java) { p.submit {} }
        go.countDown()
        assertTrue(f.get(5, SECONDS))
    }

    /**
     * Result 1 logs success at debug level and 7 logs the IO error with its exception. 9 logs an
     * empty debug message, and the compressed-profile diagnostic logs at debug, all under
     * ProfileInstaller.
     */
    @Test
    fun profileLogs() {
        val e = IOException()
        w.logInstallResult(1, null); w.logInstallResult(7, e); w.logInstallResult(9, null); w.logCompressedProfile()
        assertEquals(listOf(Triple(Log.DEBUG, "RESULT_INSTALL_SUCCESS", null), Triple(Log.ERROR, "RESULT_IO_EXCEPTION", e),
            Triple(Log.DEBUG, "", null), Triple(Log.DEBUG, "DIAGNOSTIC_PROFILE_IS_COMPRESSED", null)),
            ShadowLog.getLogsForTag("ProfileInstaller").map { Triple(it.type, it.msg, it.throwable) })
    }

    /**
     * Local 3 with remote 5 selects -1 without asking for the remote version. Local 0 asks, and
     * selects 1 for remote 5 and 0 for remote 0.
     */
    @Test
    fun installState() {
        var asked = 0
        fun sel(l: Int, r: Int) = w.checkInstallState(RuntimeEnvironment.getApplication(), "p", object : VersionSource {
            override fun localVersion(context: Context, packageName: String) = l
            override fun remoteVersion(context: Context, packageName: String, flag: Boolean) = r.also { asked++ }
        }).selection
        assertEquals(-1, sel(3, 5)); assertEquals(0, asked)
        assertEquals(1, sel(0, 5)); assertEquals(0, sel(0, 0)); assertEquals(2, asked)
    }

    /**
     * The shadows look up tracks and metadata by descriptor, offset 8 and length 32, so the
     * assertions hold only if each setter passes the asset descriptor's offset and length.
     */
    @Test
    fun mediaSources() {
        val file = File.createTempFile("afd", null)
        val afd = AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 8, 32)
        val ds = DataSource.toDataSource(afd.fileDescriptor, 8, 32); val key = MediaMetadataRetriever.METADATA_KEY_TITLE
        ShadowMediaExtractor.addTrack(ds, MediaFormat.createAudioFormat("audio/raw", 8000, 1), ByteArray(4))
        ShadowMediaMetadataRetriever.addMetadata(ds, key, "v")
        val x = MediaExtractor(); w.setExtractorSource(x, afd); assertEquals(1, x.trackCount)
        val m = MediaMetadataRetriever(); w.setRetrieverSource(m, afd); assertEquals("v", m.extractMetadata(key))
    }

    /**
     * Radius 10 with compat padding gives padding (5,6,5,6) and one invalidation, and the same
     * radius again does not invalidate. With compat padding off, the padding is zero and the
     * drawable invalidates once more.
     */
    @Test
    fun cardPadding() {
        val bg = RoundedBackground(0f, 2f); val c = CardLayout().apply { useCompatPadding = true }
        var inv = 0; val pads = ArrayList<List<Int>>()
        bg.callback = object : Drawable.Callback {
            override fun invalidateDrawable(d: Drawable) { inv++ }
            override fun scheduleDrawable(d: Drawable, r: Runnable, w: Long) {}
            override fun unscheduleDrawable(d: Drawable, r: Runnable) {}
        }
        val d = object : CardDelegate {
            override val background = bg; override val card = c
            override fun setShadowPadding(left: Int, top: Int, right: Int, bottom: Int) { pads += listOf(left, top, right, bottom) }
        }
        w.updateCardPadding(d, 10f); assertEquals(10f, bg.radius); assertEquals(1, inv)
        w.updateCardPadding(d, 10f); assertEquals(1, inv)
        c.useCompatPadding = false; w.updateCardPadding(d, 10f); assertEquals(2, inv)
        assertEquals(listOf(listOf(5, 6, 5, 6), listOf(5, 6, 5, 6), listOf(0, 0, 0, 0)), pads)
    }

    /**
     * run() with an empty list must not throw, the factories return a new object per call, and
     * resolveName gives null. then() turns an AuthError carrying the internal sign-out code into a
     * successful task with a null result, and returns every other task as it is.
     */
    @Test
    fun plainMembers() {
        WireframeCapture(object : StorageManager {}, listOf<Any>()).run()
        val z = w.createEmptyConfig(); assertTrue(z is zzqp); assertNotSame(z, w.createEmptyConfig())
        val dc = object : DependencyContainer {}
        val s = w.createSession(dc); assertTrue(s is CaptureSession); assertNotSame(s, w.createSession(dc))
        assertNull(w.resolveName("a", "b"))
        val ok = w.then(Tasks.forException(AuthError("ERROR_INTERNAL_SUCCESS_SIGN_OUT"))) as Task<*>
        assertTrue(ok.isSuccessful); assertNull(ok.result)
        for (task in listOf(Tasks.forException<Any?>(AuthError("ERROR_OTHER")), Tasks.forException(IOException()), Tasks.forResult<Any?>(1)))
            assertSame(task, w.then(task))
    }
}
