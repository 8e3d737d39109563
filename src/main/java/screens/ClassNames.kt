/*
 * Matches class names up the type hierarchy, and holds an activity holder for a screen tracker.
 */
package screens

object ClassNames {
    /** By name, so the class need not be on the class path. */
    fun isInstanceOf(className: String, obj: Any?): Boolean {
        // Walks superclasses and every interface recursively, and a null object gives false. For
        // example, an ArrayList matches java.util.List through its interfaces.
        fun Class<*>?.named(): Boolean = this != null && (name == className || superclass.named() || interfaces.any { it.named() })
        return obj?.javaClass.named()
    }
}

class ScreenTracker(val activityHolder: Any?)
