/*
 * Draws one drawable through an image matrix that pinch, drag and double tap edit; every edit ends
 * in settle, which clamps the scale between fitScale and five times it and then centres or pins
 * the edges. refit computes fitScale from the view and drawable sizes and runs on each size
 * change. Taps and long presses leave through the two callbacks.
 */
package com.selrovel.scrm

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/**
 * 看图页的可缩放图：双指缩放、拖动、双击放大/复原。
 * 换同尺寸的图（译图 ↔ 原图）保留缩放状态；换源图后由页面调 [refit] 复原到整图适配屏幕。
 * 长按坐标按父布局（页面根）的坐标系给出。
 */
class ZoomImageView(context: Context) : ImageView(context) {
    var onTap: (() -> Unit)? = null
    var onLongPress: ((Float, Float) -> Unit)? = null

    private val m = Matrix()
    /**
     * The scale at which the whole drawable fits; e.g. a 1000×500 view and a 2000×2000 drawable
     * give min(0.5, 0.25) = 0.25.
     */
    private var fitScale = 1f

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            m.postScale(d.scaleFactor, d.scaleFactor, d.focusX, d.focusY); settle(); return true
        }
    })

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            m.postTranslate(-dx, -dy); settle(); return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // When zoomed, a double tap returns to fit; otherwise it zooms 2.5× about the tap
            // point, and settle caps the result at 5× fit.
            if (zoomed()) refit() else { m.postScale(2.5f, 2.5f, e.x, e.y); settle() }
            return true
        }
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean { onTap?.invoke(); return true }
        override fun onLongPress(e: MotionEvent) { onLongPress?.invoke(e.x + left, e.y + top) }
    })

    init { scaleType = ScaleType.MATRIX }

    /** 复原到整图居中适配；尚未量出尺寸时等 onSizeChanged 再做。 */
    fun refit() {
        val d = drawable ?: return
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        fitScale = minOf(width.toFloat() / d.intrinsicWidth, height.toFloat() / d.intrinsicHeight)
        m.setScale(fitScale, fitScale)
        // Centres the shorter axis: in the example above the image is 500×500, so it is shifted
        // 250 px right and 0 down.
        m.postTranslate((width - d.intrinsicWidth * fitScale) / 2f, (height - d.intrinsicHeight * fitScale) / 2f)
        imageMatrix = m
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        refit()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        scaler.onTouchEvent(e)
        gestures.onTouchEvent(e)
        // 放大时拖动归图，不让翻页抢走
        parent?.requestDisallowInterceptTouchEvent(zoomed() || e.pointerCount > 1)
        // Always consuming the event keeps both detectors receiving the whole gesture after the
        // down event.
        return true
    }

    /**
     * Reads only the X scale; every scale applied here is uniform, so X equals Y.
     */
    private fun scale(): Float { val v = FloatArray(9); m.getValues(v); return v[Matrix.MSCALE_X] }

    /**
     * The 1% margin keeps float error left after scaling back to fit from counting as zoomed.
     */
    private fun zoomed() = scale() > fitScale * 1.01f

    /** 缩放限在 1～5 倍适配比例之间，图边不留空（小于视图的一边居中）。 */
    private fun settle() {
        val d = drawable ?: return
        val s = scale()
        // Shrinking below fit snaps back through refit rather than being clamped.
        if (s < fitScale) { refit(); return }
        // Scales back about the view centre so the scale becomes exactly 5× fitScale.
        if (s > fitScale * 5f) m.postScale(fitScale * 5f / s, fitScale * 5f / s, width / 2f, height / 2f)
        val r = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        m.mapRect(r)
        val dx = when {
            // An axis narrower than the view is centred; a wider one is pulled so no gap shows at
            // an edge, e.g. in a 1000 px view, an image spanning 100..1300 gets dx = -100.
            r.width() <= width -> (width - r.width()) / 2f - r.left
            r.left > 0 -> -r.left
            r.right < width -> width - r.right
            else -> 0f
        }
        val dy = when {
            r.height() <= height -> (height - r.height()) / 2f - r.top
            r.top > 0 -> -r.top
            r.bottom < height -> height - r.bottom
            else -> 0f
        }
        m.postTranslate(dx, dy)
        imageMatrix = m
    }
}
