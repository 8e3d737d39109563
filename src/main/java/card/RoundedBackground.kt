/*
 * Draws a filled rounded rectangle and, when compat padding is on, insets the drawn area by
 * CardView-style shadow padding computed in ShadowMetrics. CardLayout carries the two switches;
 * RoundedBackground keeps its own copies. The drawable does not track bounds changes by itself:
 * draw uses only the stored content rect, which is empty until updateBounds runs. updateBounds
 * must therefore be called again after any change to bounds, radius or the switches.
 */
package card

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.ceil
import kotlin.math.cos

class CardLayout {
    @JvmField var useCompatPadding = false
    @JvmField var preventCornerOverlap = true
}

class RoundedBackground(@JvmField var radius: Float, @JvmField val maxShadow: Float) : Drawable() {
    @JvmField var compatPadding = false
    @JvmField var cornerOverlap = true
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val content = RectF()

    fun updateBounds(rect: Rect?) {
        // A null rect falls back to the drawable's current bounds.
        content.set(rect ?: bounds)
        // The padding is rounded up to whole pixels and applied on both sides of each axis. For
        // radius 8, shadow 4 and overlap on, horizontal is 4 + 0.2929 × 8 ≈ 6.34, giving 7, and
        // vertical is 6 + 2.34 = 8.34, giving 9. The width therefore shrinks by 14 and the height
        // by 18.
        if (compatPadding) content.inset(
            ceil(ShadowMetrics.horizontalPadding(radius, maxShadow, cornerOverlap)),
            ceil(ShadowMetrics.verticalPadding(radius, maxShadow, cornerOverlap)))
    }

    override fun draw(canvas: Canvas) = canvas.drawRoundRect(content, radius, radius, paint)
    /**
     * Takes 0 to 255 and stores it on the paint, so it affects the next draw.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}

// CardView's shadow padding.
object ShadowMetrics {
    /**
     * 1 − cos 45°, about 0.2929. It is multiplied by the radius only when corner overlap is
     * prevented.
     */
    private val K = (1 - cos(Math.toRadians(45.0))).toFloat()
    fun horizontalPadding(radius: Float, maxShadow: Float, overlap: Boolean) = if (overlap) maxShadow + K * radius else maxShadow
    /**
     * Vertical padding uses one and a half times the shadow where horizontal padding uses it once;
     * the radius term is the same on both.
     */
    fun verticalPadding(radius: Float, maxShadow: Float, overlap: Boolean) = if (overlap) 1.5f * maxShadow + K * radius else 1.5f * maxShadow
}
