/*
 * A ReplacementSpan that draws a drawable in place of the text it covers, sized from the paint's
 * text size. getSize and draw both use chipHeight and chipWidth, so the width reserved for the
 * span matches the image that is drawn. getSize adds a trailing gap to that width.
 */
package com.selrovel.scrm

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ReplacementSpan
import kotlin.math.roundToInt

/**
 * 用角标图替换所覆盖的文字（meta 行前的 "AI"）：图高按字号缩放、保持宽高比，
 * 与文字垂直居中，右侧留一点间距。行高不变。
 */
class AiMarkSpan(private val chip: Drawable) : ReplacementSpan() {

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // 按文字自身的行高度量，角标不撑高这一行
        if (fm != null) paint.getFontMetricsInt(fm)
        return chipWidth(chipHeight(paint)) + gap(paint)
    }

    override fun draw(
        canvas: Canvas, text: CharSequence?, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint,
    ) {
        val h = chipHeight(paint)
        val w = chipWidth(h)
        val fm = paint.fontMetrics
        // 文字视觉中线：基线 + (ascent + descent) / 2
        val centerY = y + (fm.ascent + fm.descent) / 2f
        val left = x.roundToInt()
        val t = (centerY - h / 2f).roundToInt()
        chip.setBounds(left, t, left + w, t + h)
        chip.draw(canvas)
    }

    // 角标高度 ≈ 字号
    private fun chipHeight(paint: Paint): Int = paint.textSize.roundToInt().coerceAtLeast(1)

    private fun chipWidth(h: Int): Int {
        val iw = chip.intrinsicWidth
        val ih = chip.intrinsicHeight
        // The image keeps its aspect ratio. For h 40 and an intrinsic size of 60x30, the width is
        // 80. A drawable with no intrinsic size gets twice the height.
        return if (iw > 0 && ih > 0) (h.toFloat() * iw / ih).roundToInt() else h * 2
    }

    /**
     * The gap is only added to the reported width and is never drawn. At text size 40 it is 6 px.
     */
    private fun gap(paint: Paint): Int = (paint.textSize * 0.15f).roundToInt()
}
