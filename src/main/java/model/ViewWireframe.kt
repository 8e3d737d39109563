/*
 * Data for a captured screen. A Frame holds scenes, a Scene holds its timestamped and oriented
 * root views, and a ViewWireframe holds its bounds, background shapes and children. The classes do
 * not copy their Rects, which are mutable. Offsetting a node's bounds, as NodeShifter does,
 * therefore changes the one instance every holder sees.
 */
package model

import android.graphics.Rect
import util.ArgbColor

enum class Orientation { PORTRAIT, LANDSCAPE, PORTRAIT_REVERSED, LANDSCAPE_REVERSED }

enum class SceneOrigin { DEVICE }

enum class ShapeType { GENERAL }

data class Shape(val type: ShapeType, val color: ArgbColor, val bounds: Rect, val extra1: Any?, val extra2: Any?, val opaque: Boolean)

/**
 * shapes is null when the view had no ColorDrawable background.
 */
data class ViewWireframe(val id: Int, val bounds: Rect, val shapes: List<Shape>?, val children: List<ViewWireframe>, val label: String?, val visible: Boolean = true)

class Scene(val id: String, val timestamp: Long, val bounds: Rect, val orientation: Orientation, val origin: SceneOrigin, val views: List<ViewWireframe>)

class Frame(val scenes: List<Scene>)

/**
 * changedKeys returns the same collection the batch was built with.
 */
class ChangeBatch(@JvmField val keys: Collection<Any?>) { fun changedKeys(): Collection<Any?> = keys }
