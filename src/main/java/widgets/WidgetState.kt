/*
 * Holds one mutable pending flag, which is false unless the constructor sets it.
 */
package widgets

class WidgetState(var pending: Boolean = false)
