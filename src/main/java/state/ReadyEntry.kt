/*
 * Holds one mutable ready flag, exposed as a plain Java field.
 */
package state

class ReadyEntry(@JvmField var ready: Boolean)
