/*
 * An empty handle type, and a view that wraps exactly one handle.
 */
package handles

class Handle
class HandleView(val handle: Handle)
