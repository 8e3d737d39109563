/*
 * Wraps one untyped value named jni, fixed at construction.
 */
package bridge

class BridgeHolder(val jni: Any?)
