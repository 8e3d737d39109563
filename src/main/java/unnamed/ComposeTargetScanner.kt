/*
 * Holds the source object it is built with and does not inspect it.
 */
package unnamed

class ComposeTargetScanner(val source: Any?)
