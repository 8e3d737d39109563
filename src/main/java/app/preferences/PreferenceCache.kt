/*
 * Keeps string-keyed typed preference values in memory and mirrors them to a PermanentCache entry
 * as JSON. The constructor closes readGuard and submits DispatchFunction0 kind 0 to a
 * single-thread executor, which loads the stored JSON into values and then opens the gate. Every
 * read and write first awaits readGuard, so none of them touches the map before loading ends.
 * Writes update values under the map's monitor and then call scheduleFlush, which keeps at most
 * one delayed PreferenceTasks job pending. flush cancels that job and writes the serialized map
 * after awaiting writeGuard.
 */
package app.preferences

import executors.ExecutorTasks
import gates.Gate
import prefvalues.BooleanValue
import prefvalues.DoubleValue
import prefvalues.FloatValue
import prefvalues.IntValue
import prefvalues.LongValue
import prefvalues.PreferenceValue
import prefvalues.StringValue
import serialization.PreferenceJson
import serialization.PreferenceTasks
import storage.PermanentCache
import threads.NamedThreadFactory
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class PreferenceCache(val permanentCache: PermanentCache) {
    companion object {
        /**
         * Writes inside this window share one pending task: puts at 0 and 200 ms both ride on the
         * task scheduled at 0 ms, which runs at 500 ms.
         */
        private const val FLUSH_DELAY_MS = 500L
    }

    /**
     * Volatile, and also read and replaced only while holding the executor's monitor in
     * scheduleFlush and flush.
     */
    @Volatile
    var flushTask: ScheduledFuture<*>? = null
    /**
     * Every access in this class happens inside synchronized(values).
     */
    val values = HashMap<String, PreferenceValue>()
    val readGuard = Gate(false)
    /**
     * Awaited before a flush is scheduled and before each storage write.
     */
    val writeGuard = Gate(false)
    /**
     * A single worker thread, so the initial load and the flush jobs never run at the same time as
     * each other.
     */
    val executor = ScheduledThreadPoolExecutor(1, NamedThreadFactory("Preferences", 0))

    init {
        // Keeps readers waiting until the stored preferences have been loaded.
        readGuard.sync.setState(1)
        // Submitted last in init, after the fields above are assigned, because the load task reads
        // permanentCache, values and readGuard.
        ExecutorTasks.submit(executor, DispatchFunction0(this, 0))
    }

    fun scheduleFlush() {
        writeGuard.await()
        synchronized(executor) {
            val task = flushTask
            // A new task is scheduled only when none is pending; a task that already ran or was
            // cancelled counts as done and is replaced.
            if (task == null || task.isDone) {
                flushTask = executor.schedule(
                    PreferenceTasks(this, 5),
                    FLUSH_DELAY_MS,
                    TimeUnit.MILLISECONDS
                )
            }
        }
    }

    fun put(key: String, value: PreferenceValue) {
        readGuard.await()
        synchronized(values) {
            values.put(key, value)
        }
        scheduleFlush()
    }

    fun flush() {
        // Also keeps a flush from serializing the map before loading finishes, which would
        // overwrite the stored entry with a partial map.
        readGuard.await()
        synchronized(executor) {
            // Drops any pending delayed flush, since this call writes the current state itself.
            flushTask?.cancel(true)
            flushTask = null
        }
        // The JSON is built under the map's lock, but the storage write below happens outside it,
        // so puts can proceed during the write.
        val json = synchronized(values) {
            PreferenceJson.toJson(values)
        }
        writeGuard.await()
        permanentCache.write(permanentCache.entryName, json.toByteArray(Charsets.UTF_8))
    }

    fun getBoolean(key: String): Boolean? {
        readGuard.await()
        val value = synchronized(values) {
            values.get(key)
        } ?: return null
        // There is no else branch, so this when must cover every PreferenceValue subtype.
        val stored: Any? = when (value) {
            is BooleanValue -> value.value
            is FloatValue -> value.value
            is IntValue -> value.value
            is LongValue -> value.value
            is StringValue -> value.value
            is DoubleValue -> value.value
        }
        // A missing key returns null, but a value of another type throws; a key written with
        // putInt makes getBoolean fail with IllegalArgumentException.
        return stored as? Boolean
            ?: throw IllegalArgumentException("Expected a value of type ${Boolean::class.javaObjectType.kotlin}, but got ${stored!!::class}!")
    }

    fun getInteger(key: String): Int? {
        readGuard.await()
        val value = synchronized(values) {
            values.get(key)
        } ?: return null
        val stored: Any? = when (value) {
            is BooleanValue -> value.value
            is FloatValue -> value.value
            is IntValue -> value.value
            is LongValue -> value.value
            is StringValue -> value.value
            is DoubleValue -> value.value
        }
        // Values are not narrowed: a stored LongValue of 5 fails the Int cast and throws rather
        // than returning 5.
        return stored as? Int
            ?: throw IllegalArgumentException("Expected a value of type ${Int::class.javaObjectType.kotlin}, but got ${stored!!::class}!")
    }

    fun getLong(key: String): Long? {
        readGuard.await()
        val value = synchronized(values) {
            values.get(key)
        } ?: return null
        val stored: Any? = when (value) {
            is BooleanValue -> value.value
            is FloatValue -> value.value
            is IntValue -> value.value
            is LongValue -> value.value
            is StringValue -> value.value
            is DoubleValue -> value.value
        }
        // An IntValue is not widened, so a key stored with putInt makes getLong throw.
        return stored as? Long
            ?: throw IllegalArgumentException("Expected a value of type ${Long::class.javaObjectType.kotlin}, but got ${stored!!::class}!")
    }

    fun getString(key: String): String? {
        readGuard.await()
        val value = synchronized(values) {
            values.get(key)
        } ?: return null
        val stored: Any? = when (value) {
            is BooleanValue -> value.value
            is FloatValue -> value.value
            is IntValue -> value.value
            is LongValue -> value.value
            is StringValue -> value.value
            is DoubleValue -> value.value
        }
        // Numbers and booleans are not turned into text; only a StringValue passes.
        return stored as? String
            ?: throw IllegalArgumentException("Expected a value of type ${String::class}, but got ${stored!!::class}!")
    }

    fun putBoolean(key: String, value: Boolean) {
        put(key, BooleanValue(value))
    }

    /**
     * Takes the value before the key, unlike putBoolean and putString.
     */
    fun putInt(value: Int, key: String) {
        put(key, IntValue(value))
    }

    fun putLong(value: Long, key: String) {
        put(key, LongValue(value))
    }

    fun putString(key: String, value: String) {
        put(key, StringValue(value))
    }

    fun remove(key: String) {
        readGuard.await()
        synchronized(values) {
            values.remove(key)
        }
        // A flush is scheduled even when the key was absent and nothing was removed.
        scheduleFlush()
    }
}
