/*
 * An empty open activity class that tests subclass to satisfy type checks.
 */
package androidx.fragment.app

open class FragmentActivity
