/*
 * Labels a view with its runtime class's simple name, for example TextView; the name is empty for
 * an anonymous class.
 */
package labels

import android.view.View

object ViewLabels { fun labelOf(view: View): String? = view.javaClass.simpleName }
