/*
 * Renderer options whose properties refuse writes once isLocked is true.
 */
package rendering

class Renderer(val options: RendererOptions)

class RendererOptions {
    var isLocked = false
    val verbose = OptionProperty(false, this)
}

class OptionProperty(value: Any?, private val owner: RendererOptions) {
    var value = value
        set(v) {
            // check throws IllegalStateException and leaves the old value in place.
            check(!owner.isLocked) { "Options are locked" }
            field = v
        }
}

object RendererLambdas {
    /**
     * Sets verbose to true; run on locked options, it throws the same way.
     */
    val defaultChanges: (RendererOptions) -> Unit = { it.verbose.value = true }
}
