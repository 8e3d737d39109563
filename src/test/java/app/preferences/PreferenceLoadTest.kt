/*
 * Checks that a cache loading stored text that does not parse logs the JSON error under the
 * Preferences tag and replaces the stored data with an empty object.
 */
package app.preferences

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import storage.PermanentCache
import java.util.concurrent.CompletableFuture.supplyAsync
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class PreferenceLoadTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun unreadableStoredDataIsLoggedAndRewritten() {
        val store = PermanentCache(folder.root, "prefs")
        store.write("prefs", "not json".toByteArray())
        // Loading runs on a pool thread with a 5-second limit, and the bad data yields null for
        // any key.
        assertNull(supplyAsync { PreferenceCache(store).getString("k") }.get(5, SECONDS))
        // The expected message comes from parsing the same text, so it matches whatever org.json
        // reports.
        val msg = assertThrows(JSONException::class.java) { JSONObject("not json") }.message
        val log = ShadowLog.getLogsForTag("Preferences").single()
        assertEquals("deserializeAndFillMap(): Failed to deserialize a String due to $msg!", log.msg)
        assertEquals("{}", String(store.read("prefs")!!))
    }
}
