/*
 * Converts maps of typed preference values to and from a JSON string with a type tag on every
 * entry, and runs the delayed flush of a PreferenceCache.
 */
package serialization

import app.preferences.PreferenceCache
import org.json.JSONException
import org.json.JSONObject
import prefvalues.BooleanValue
import prefvalues.DoubleValue
import prefvalues.FloatValue
import prefvalues.IntValue
import prefvalues.LongValue
import prefvalues.PreferenceValue
import prefvalues.StringValue

/**
 * Stores each entry as {"t": tag, "v": value}: a bare JSON number does not come back as the kind
 * that was written (2.0 reads back as Integer 2).
 */
object PreferenceJson {
    fun toJson(values: Map<String, PreferenceValue>): String {
        val json = JSONObject()
        for ((key, value) in values) {
            // The when is exhaustive over the sealed class. A float is widened to a double, so
            // 0.1f is written as 0.10000000149011612 and reads back as 0.1f through toFloat.
            val (tag, v) = when (value) {
                is BooleanValue -> "boolean" to value.value
                is FloatValue -> "float" to value.value.toDouble()
                is IntValue -> "int" to value.value
                is LongValue -> "long" to value.value
                is StringValue -> "string" to value.value
                is DoubleValue -> "double" to value.value
            }
            json.put(key, JSONObject().put("t", tag).put("v", v))
        }
        // JSONObject does not promise any key order in the output.
        return json.toString()
    }

    /** Throws only JSONException on bad input, and then leaves [map] untouched. */
    fun fillMap(json: String, map: MutableMap<String, PreferenceValue>) {
        val entries = JSONObject(json)
        // Entries are collected into a separate map and copied over only at the end, which keeps
        // map unchanged when parsing fails partway.
        val read = LinkedHashMap<String, PreferenceValue>()
        for (key in entries.keys()) {
            // Throws JSONException when a value is not an object.
            val e = entries.getJSONObject(key)
            // A missing t or v, a value of the wrong kind, or an unknown tag throws before map is
            // touched.
            read[key] = when (val tag = e.getString("t")) {
                "boolean" -> BooleanValue(e.getBoolean("v"))
                "float" -> FloatValue(e.getDouble("v").toFloat())
                "int" -> IntValue(e.getInt("v"))
                "long" -> LongValue(e.getLong("v"))
                "string" -> StringValue(e.getString("v"))
                "double" -> DoubleValue(e.getDouble("v"))
                else -> throw JSONException("Unknown type tag $tag")
            }
        }
        // Merges rather than replaces. Keys absent from the JSON keep their old values. For
        // example, map a=1, b=2 filled from b=3 becomes a=1, b=3.
        map.putAll(read)
    }
}

/** Kind 5, the only one used: the delayed flush of a PreferenceCache. */
class PreferenceTasks(val target: Any?, val kind: Int) : Runnable {
    /**
     * kind is not checked, and a target that is not a PreferenceCache throws ClassCastException.
     */
    override fun run() = (target as PreferenceCache).flush()
}
