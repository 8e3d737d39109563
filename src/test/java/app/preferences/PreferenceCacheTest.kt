/*
 * Checks that PreferenceCache keeps typed values in memory, writes them through PermanentCache on
 * a delayed flush, and reloads them in a fresh instance. Each helper call makes a new store on the
 * same temporary directory, so reads see whatever any cache wrote to disk.
 */
package app.preferences

import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.rules.Timeout
import prefvalues.DoubleValue
import prefvalues.FloatValue
import storage.PermanentCache

class PreferenceCacheTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Limits each test to 10 seconds, which bounds the polling loop and the executor waits.
     */
    @get:Rule val timeout = Timeout.seconds(10)

    private fun store() = PermanentCache(folder.root, "prefs")
    /**
     * Returns the raw stored text, or null while nothing has been written.
     */
    private fun stored() = store().read("prefs")?.let { String(it) }

    @Test
    fun flushedValuesComeBackInANewCache() {
        val cache = PreferenceCache(store())
        cache.putBoolean("b", true)
        // putInt and putLong take the value first and the key second, unlike the other put
        // methods.
        cache.putInt(7, "i")
        cache.putLong(1L shl 40, "l")
        cache.putString("s", "text")
        cache.put("f", FloatValue(1.1f))
        cache.put("d", DoubleValue(2.0))
        cache.flush()
        // After an explicit flush, no scheduled flush task remains.
        assertNull(cache.flushTask)
        val loaded = PreferenceCache(store())
        assertEquals(true, loaded.getBoolean("b"))
        assertEquals(7, loaded.getInteger("i"))
        assertEquals(1L shl 40, loaded.getLong("l"))
        assertEquals("text", loaded.getString("s"))
        assertEquals(FloatValue(1.1f), loaded.values["f"])
        assertEquals(DoubleValue(2.0), loaded.values["d"])
    }

    @Test
    fun missingKeysAndAbsentOrEmptyStoreGiveNull() {
        val cache = PreferenceCache(store())
        // The cache's executor names its thread Preferences.
        assertEquals("Preferences", cache.executor.submit<String> { Thread.currentThread().name }.get())
        assertNull(cache.getBoolean("k"))
        assertNull(cache.getInteger("k"))
        assertNull(cache.getLong("k"))
        // An empty stored file loads the same way as a missing one.
        store().write("prefs", ByteArray(0))
        assertNull(PreferenceCache(store()).getString("k"))
    }

    @Test
    fun typeMismatchThrows() {
        val cache = PreferenceCache(store())
        cache.putInt(1, "k")
        val e = assertThrows(IllegalArgumentException::class.java) { cache.getLong("k") }
        val r = " (Kotlin reflection is not available)"
        // The class names come from Kotlin class references, whose text notes that full Kotlin
        // reflection is absent.
        assertEquals("Expected a value of type class java.lang.Long$r, but got class java.lang.Integer$r!", e.message)
    }

    @Test
    fun removeIsFlushedToo() {
        val cache = PreferenceCache(store())
        cache.putString("k", "v")
        cache.remove("k")
        // The removal shows in memory at once and also reaches disk with the next flush.
        assertNull(cache.getString("k"))
        cache.flush()
        assertNull(PreferenceCache(store()).getString("k"))
    }

    @Test
    fun changesAreFlushed500msAfterTheFirstOne() {
        val cache = PreferenceCache(store())
        cache.putString("a", "1")
        val t0 = System.nanoTime()
        assertNull(stored())
        Thread.sleep(300)
        // This second change, made at about 300 ms, does not restart the delay.
        cache.putString("b", "2")
        while (stored() == null) Thread.sleep(5)
        val ms = (System.nanoTime() - t0) / 1_000_000
        // The flush lands about 500 ms after the first put, whereas a restart at the second put
        // would give about 800 ms, above the 790 limit.
        assertTrue("$ms", ms in 400..790)
        // The later change is part of the written data as well.
        assertEquals("2", PreferenceCache(store()).getString("b"))
    }
}
