/*
 * Lays out visible children left to right and wraps to a new row when the next child would pass
 * the content width. Measuring and layout use the same wrap rule, so the rows placed in onLayout
 * match the size reported from onMeasure. Children marked GONE take no space and add no gap.
 */
package com.selrovel.scrm

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

/**
 * 简易流式布局（标签多行折行）。
 */
class FlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {
    /**
     * Gaps are converted from dp to pixels and truncated. For example, a density of 3 gives 21 px
     * horizontally and 24 px vertically.
     */
    private val hGap = (7 * resources.displayMetrics.density).toInt()
    private val vGap = (8 * resources.displayMetrics.density).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var lineW = 0
        var lineH = 0
        var totalH = 0
        var maxW = 0
        var empty = true
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            empty = false
            // Each child may be at most the content width and may be as tall as it likes, so the
            // row height comes from the children themselves.
            measureChild(child, MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            // The row wraps only if it already holds a child, so a child wider than the row starts
            // its own row instead of leaving an empty row before it. For example, with a width of
            // 100 and children of 40 and 50, lineW is 47 after the first child. Since 47 + 50 = 97
            // does not pass 100, both stay on one row.
            if (lineW > 0 && lineW + child.measuredWidth > width) { totalH += lineH + vGap; lineW = 0; lineH = 0 }
            lineW += child.measuredWidth + hGap
            // lineW carries a trailing gap after each child. Subtracting it keeps the widest row's
            // last gap out of the reported width.
            maxW = maxOf(maxW, lineW - hGap)
            lineH = maxOf(lineH, child.measuredHeight)
        }
        // The last row has no following gap, so only its height is added. With no visible
        // children, the height is just the padding.
        totalH += if (empty) 0 else lineH
        setMeasuredDimension(resolveSize(maxW + paddingLeft + paddingRight, widthMeasureSpec), resolveSize(totalH + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var lineH = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // This is the same wrap test as in onMeasure, using the width of the laid-out bounds.
            if (x > 0 && x + child.measuredWidth > width) { x = 0; y += lineH + vGap; lineH = 0 }
            child.layout(paddingLeft + x, paddingTop + y, paddingLeft + x + child.measuredWidth, paddingTop + y + child.measuredHeight)
            x += child.measuredWidth + hGap
            lineH = maxOf(lineH, child.measuredHeight)
        }
    }
}
