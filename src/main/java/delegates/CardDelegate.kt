/*
 * Declares what a card delegate exposes: its background, the card, and a way to set shadow
 * padding.
 */
package delegates

interface CardDelegate {
    val background: Any?
    val card: Any?
    fun setShadowPadding(left: Int, top: Int, right: Int, bottom: Int)
}
