/*
 * Draws a thin divider along the bottom edge of each visible RecyclerView child, on top of the
 * items, without adding item offsets. Sizes are converted from dp to pixels once, at construction,
 * using the screen density.
 */
package com.selrovel.scrm

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 聊天列表分割线 —— 在 [RecyclerView.ItemDecoration.onDrawOver] 中画在每个子 view 的底部，
 * 不改变 item 的布局偏移。
 *
 * @param insetDp 分割线水平起点（dp）。
 */
class ChatDividerDecoration(
    context: Context,
    insetDp: Int = 72,
) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply {
        color = context.getColor(R.color.lw_list_divider)
    }
    private val density: Float = context.resources.displayMetrics.density
    private val insetStart: Int = (insetDp * density).roundToInt()
    /**
     * Half a dp, rounded, but never under one pixel: density 3.0 gives round(1.5)=2, while density
     * 0.75 gives round(0.375)=0, which is raised to 1.
     */
    private val thickness: Int = max(1, (density * 0.5f).roundToInt())

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val right = parent.width.toFloat()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // 计入 translationY，使分割线跟随位移中的 item
            val lineY = child.bottom + child.translationY
            // The rectangle runs from the inset to the parent's right edge and covers the
            // thickness pixels just above the child's bottom, so it sits over the item itself.
            c.drawRect(
                insetStart.toFloat(),
                lineY - thickness,
                right,
                lineY,
                paint,
            )
        }
    }
}
