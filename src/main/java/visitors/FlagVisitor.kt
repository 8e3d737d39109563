/*
 * Clears the shared flag on any invisible node and never sets it back to true.
 */
package visitors

import kotlin.jvm.internal.Ref
import model.ViewWireframe

class FlagVisitor(val flag: Ref.BooleanRef, val kind: Int) : (ViewWireframe) -> Unit {
    override fun invoke(node: ViewWireframe) { if (!node.visible) flag.element = false }
}
