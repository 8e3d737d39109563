/*
 * Moves a wireframe node by the tracker's current offset. The node's bounds change in place, so
 * shifting the same node twice moves it twice; each shape is then passed to the supplied function.
 */
package callbacks

import capture.FrameTracker
import model.Shape
import model.ViewWireframe

class NodeShifter(val kind: Int, val tracker: FrameTracker, val shiftShape: (Shape) -> Unit) : (ViewWireframe) -> Unit {
    override fun invoke(node: ViewWireframe) {
        node.bounds.offset(tracker.offset.x, tracker.offset.y)
        node.shapes?.forEach(shiftShape)
    }
}
