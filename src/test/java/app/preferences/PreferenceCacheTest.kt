package app.preferences

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import storage.PermanentCache

class PreferenceCacheTest {
    @get:Rule val folder = TemporaryFolder()

    private fun store() = PermanentCache(folder.root, "prefs")

    @Test
    fun flushedValuesComeBackInANewCache() {
        val cache = PreferenceCache(store())
        cache.putBoolean("b", true)
        cache.putInt(7, "i")
        cache.putLong(1L shl 40, "l")
        cache.putString("s", "text")
        cache.flush()
        val loaded = PreferenceCache(store())
        assertEquals(true, loaded.getBoolean("b"))
        assertEquals(7, loaded.getInteger("i"))
        assertEquals(1L shl 40, loaded.getLong("l"))
        assertEquals("text", loaded.getString("s"))
    }
}
