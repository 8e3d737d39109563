/*
 * Tracks resources by key, and marks an entry released before dropping it from the map.
 */
package resources

import java.util.concurrent.ConcurrentHashMap

data class ResourceKey(val name: Any?)
class ResourceEntry(val key: ResourceKey) { var released = false }

class ResourceManager {
    val lock = Any()
    // Concurrent, so release() may remove while a caller iterates the keys.
    val entriesByKey: MutableMap<Any?, Any?> = ConcurrentHashMap()

    fun release(entry: ResourceEntry?) {
        // A null entry is ignored.
        entry ?: return
        // The flag is set before removal, so anyone holding the entry already sees it released
        // while the map may still list it.
        entry.released = true
        entriesByKey.remove(entry.key)
    }
}
