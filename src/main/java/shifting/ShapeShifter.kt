/*
 * Shifts a shape's bounds by the tracker's current x and y offset each time it is invoked.
 */
package shifting

import capture.FrameTracker
import model.Shape

class ShapeShifter(val tracker: FrameTracker, val kind: Int) : (Shape) -> Unit {
    override fun invoke(shape: Shape) = shape.bounds.offset(tracker.offset.x, tracker.offset.y)
}
