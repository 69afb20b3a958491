package com.selrovel.scrm

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/**
 * Paints a chat bubble: a rounded rectangle with a small rounded tail pointing left
 * (tail on the left) or right, drawn behind a text line. The bubble colours come
 * from colour resources.
 *
 * When [nameAbove] is true the tail sits right below the top corner radius; otherwise
 * its centre sits a fixed distance from the top, clamped to the body.
 */
class BubbleDrawable(
    context: Context,
    private val tailOnRight: Boolean,
    fillColorRes: Int,
    strokeColorRes: Int,
    private val nameAbove: Boolean = false,
) : Drawable() {

    private val density = context.resources.displayMetrics.density
    private val radius = 4f * density
    private val tailW = 6f * density
    private val tailH = 13f * density
    private val tailCenterFromTop = 21f * density
    private val strokeW = 1f * density

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, fillColorRes)
    }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeW
        color = ContextCompat.getColor(context, strokeColorRes)
    }
    // A 0 stroke colour resource means no outline; setAlpha keeps it 0.
    private val outlined = stroke.color != 0
    private val path = Path()

    override fun onBoundsChange(bounds: Rect) = rebuild()

    private fun rebuild() {
        val b = bounds
        if (b.isEmpty) return
        // Inset by half the stroke so the outline is not clipped at the bounds.
        val half = strokeW / 2f
        // Reserve horizontal space ON THE TAIL SIDE; the vertical body stays flush with `b`.
        val left = b.left + half + if (tailOnRight) 0f else tailW
        val right = (b.right - half) - if (tailOnRight) tailW else 0f
        val top = b.top + half
        val bottom = b.bottom - half

        path.reset()
        val rect = RectF(left, top, right, bottom)
        path.addRoundRect(rect, radius, radius, Path.Direction.CW)

        // Tail: a rounded blob (quadratic bezier) merged into the rounded body with a union.
        // Its centre is kept between the rounded corners when the bubble is tall enough.
        val spanStart = top + radius + tailH / 2f
        val spanEnd = bottom - radius - tailH / 2f
        val center: Float
        // True when the body is shorter than 2 × radius + tailH, e.g. 21 px at density 1.
        if (spanStart > spanEnd) {
            // Bubble too short to fit the tail between the rounded corners — centre it instead.
            center = (top + bottom) / 2f
        } else if (nameAbove) {
            // Tail starts right below the top corner radius.
            center = spanStart
        } else {
            // At density 2 with top 1, spanStart is 1 + 8 + 13 = 22 and the target is 43. With
            // bottom 60, spanEnd is 39, so the centre clamps to 39.
            center = (top + tailCenterFromTop).coerceIn(spanStart, spanEnd)
        }
        val tip = center - tailH / 2f
        val foot = tailH / 2f + center
        val inset = 1.2f * density                                        // half-height of the rounded tip
        val sign = if (tailOnRight) 1f else -1f                           // extend outward from the edge
        val edgeX = if (tailOnRight) right else left
        val outX = edgeX + sign * tailW                                   // tip aligns with the frame's outer edge
        val blob = Path().apply {
            moveTo(edgeX, tip)                                            // top corner attaches on the edge
            lineTo(outX - sign * (1.6f * inset), center - inset)
            // The curve's midpoint x is outX, because the ±1.6 × inset offsets cancel. So the
            // rounded tip just reaches the outer edge.
            quadTo(outX + sign * (1.6f * inset), center, outX - sign * (1.6f * inset), inset + center) // round back inward
            lineTo(edgeX, foot)
            close()
        }
        // A union gives one outline with no stroked seam where tail meets body.
        path.op(blob, Path.Op.UNION)
    }

    override fun draw(canvas: Canvas) {
        // The path stays empty while the bounds are empty, so nothing is drawn until they are set.
        if (path.isEmpty) rebuild()
        canvas.drawPath(path, fill)
        // A 0 stroke colour means no outline.
        if (stroke.color != 0) canvas.drawPath(path, stroke)
    }

    /**
     * This replaces the alpha of the resource colours rather than scaling it; a stroke colour of 0
     * stays 0.
     */
    override fun setAlpha(alpha: Int) {
        fill.alpha = alpha
        if (outlined) stroke.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fill.colorFilter = colorFilter
        stroke.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
