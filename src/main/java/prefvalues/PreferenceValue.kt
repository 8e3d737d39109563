/*
 * Typed preference values. The class is sealed, so a when over it needs no else branch, as
 * PreferenceJson relies on, and a new subclass stops such whens from compiling until they handle
 * it.
 */
package prefvalues

sealed class PreferenceValue
data class BooleanValue(val value: Boolean) : PreferenceValue()
data class FloatValue(val value: Float) : PreferenceValue()
data class IntValue(val value: Int) : PreferenceValue()
data class LongValue(val value: Long) : PreferenceValue()
data class StringValue(val value: String) : PreferenceValue()
data class DoubleValue(val value: Double) : PreferenceValue()
