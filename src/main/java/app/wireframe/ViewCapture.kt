/*
 * Builds a wireframe tree from a view hierarchy. Each view's ColorDrawable background becomes one
 * Shape. Each visible, non-transparent, non-ignored child is placed in screen coordinates, clipped
 * against its parent's clip and captured recursively. Filters in a shared list decide which views
 * are ignored.
 */
package app.wireframe

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import identity.ViewIdentity
import labels.ViewLabels
import model.Shape
import model.ShapeType
import model.ViewWireframe
import util.ArgbColor

/**
 * The rule answers true to ignore a view, false to keep it, or null to pass the decision on to the
 * next filter in the list.
 */
class ViewFilter(@JvmField val order: Int, @JvmField val rule: (View) -> Boolean?) { @JvmField var removed = false }

class CaptureSession

object ViewCapture {
    val instance: ViewCapture get() = this
    @JvmField var filtersDirty = false
    /**
     * Consulted in list order by isIgnored.
     */
    @JvmField val filters = ArrayList<ViewFilter>()
    /**
     * One scratch buffer for getLocationOnScreen, holding x then y; every child measurement
     * overwrites it.
     */
    @JvmField val location = IntArray(2)

    /**
     * The first non-null answer wins. With no filters, or only null answers, the view is kept. For
     * example, answers null, false, true give false, so the view is kept.
     */
    fun isIgnored(view: View) = filters.firstNotNullOfOrNull { it.rule(view) } == true

    // Never mutates bounds or clip; every node and shape gets its own Rect.
    fun captureNode(view: View, bounds: Rect, clip: Rect, alpha: Float, scale: Float): ViewWireframe {
        // Alpha accumulates by multiplication down the tree. A parent at 0.5 with a view at 0.8
        // gives 0.4.
        val a = alpha * view.alpha
        val shapes = (view.background as? ColorDrawable)?.color?.let {
            // A shape is opaque only when nothing above dims it and the colour has full alpha. A
            // colour with alpha 255 under an accumulated 0.99 is not opaque. A view without a
            // ColorDrawable background gets null shapes rather than an empty list.
            listOf(Shape(ShapeType.GENERAL, ArgbColor(it), Rect(bounds), null, null, a == 1f && Color.alpha(it) == 255))
        }
        val children = ArrayList<ViewWireframe>()
        // Only ViewGroups have children; any other view gets an empty child list.
        if (view is ViewGroup) for (i in 0 until view.childCount) {
            val c = view.getChildAt(i)
            // Children that are not VISIBLE, fully transparent or ignored are skipped with their
            // whole subtrees.
            if (c.visibility != View.VISIBLE || c.alpha <= 0f || isIgnored(c)) continue
            // The rect is built from the shared location array before the recursive call below,
            // because that call overwrites the array.
            c.getLocationOnScreen(location)
            val rect = Rect(location[0], location[1], location[0] + c.width, location[1] + c.height)
            // vis is a copy, because intersect narrows it in place while rect must keep the
            // child's full bounds.
            val vis = Rect(rect)
            // intersect returns false when there is no overlap, so children entirely outside the
            // clip are dropped. The narrowed rect becomes the child's clip. For example, a clip of
            // (0,0,100,100) and a child at (80,80,120,120) give a clip of (80,80,100,100) for that
            // child's subtree.
            if (vis.intersect(clip)) children.add(captureNode(c, rect, vis, a, scale))
        }
        // Children have already passed the VISIBLE check, so only the root node passed in can
        // record visible as false.
        return ViewWireframe(ViewIdentity.idOf(view), Rect(bounds), shapes, children, ViewLabels.labelOf(view), view.visibility == View.VISIBLE)
    }
}
