/*
 * Walks a wireframe tree depth first, visiting each child before that child's own descendants.
 */
package traversal

import model.ViewWireframe

object ViewDispatcher {
    // Descendants only, not the wireframe itself.
    fun traverse(wireframe: ViewWireframe, visit: (ViewWireframe) -> Unit) {
        for (c in wireframe.children) { visit(c); traverse(c, visit) }
    }
}
