/*
 * Holds one replaceable activity reference; it is volatile, so a write on one thread is seen by
 * readers on other threads.
 */
package activities

class ActivityHolder(@Volatile var activity: Any?) {
    fun current() = activity
}
