/*
 * Orders view filters by their order field, smallest first, using compareTo.
 */
package sorting

import app.wireframe.ViewFilter

class OrderComparator(val kind: Int) : Comparator<ViewFilter> {
    override fun compare(a: ViewFilter, b: ViewFilter) = a.order.compareTo(b.order)
}
