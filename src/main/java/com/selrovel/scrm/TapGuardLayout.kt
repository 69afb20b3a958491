/*
 * Decides, gesture by gesture, whether a sideways drag should be taken away from the children. The
 * state moves to WATCH on touch-down. It moves to PENDING once the finger passes touch slop mostly
 * sideways over a point with no horizontally scrollable child. The next move or the lift then
 * intercepts and sets SWALLOW, after which onTouchEvent consumes the rest. A second finger or a
 * child's disallow request drops back to OFF unless swallowing has already begun.
 */
package com.selrovel.scrm

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

/// 横滑拦截容器：按下点没有可横向拖动的子视图时，水平移动超过 slop 即拦截并吞掉整段手势；
/// 竖向移动、多指或子视图请求不拦截时放行。
class TapGuardLayout(context: Context) : FrameLayout(context) {

    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var state = OFF
    private var downX = 0f
    private var downY = 0f

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x; downY = ev.y
                // Each new gesture restarts here, so a SWALLOW left from the previous gesture
                // never carries over.
                state = WATCH
            }
            MotionEvent.ACTION_POINTER_DOWN -> if (state != SWALLOW) state = OFF
            MotionEvent.ACTION_MOVE -> when (state) {
                WATCH -> {
                    val ax = abs(ev.x - downX); val ay = abs(ev.y - downY)
                    // With slop 8, a move of 12 sideways and 5 down becomes PENDING unless a
                    // scroller sits under the down point; 5 sideways and 12 down becomes OFF.
                    if (ax > slop || ay > slop) {
                        state = if (ax > ay && !hasHorizontalScroller(this, downX, downY)) PENDING else OFF
                    }
                }
                PENDING -> {
                    // 已判定为横滑：拦截后续事件。
                    state = SWALLOW; return true
                }
                else -> Unit
            }
            // A quick swipe that lifts straight after PENDING is still intercepted, so children
            // get a cancel instead of a click.
            MotionEvent.ACTION_UP -> if (state == PENDING) { state = SWALLOW; return true }
        }
        return false
    }

    // 子视图请求不拦截时，除已吞噬外回到 OFF。
    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        if (disallowIntercept && state != SWALLOW) { state = OFF }
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    // 仅在吞噬态消费事件。
    override fun onTouchEvent(event: MotionEvent): Boolean = state == SWALLOW

    // 按命中坐标逐层查找可横向拖动的子视图（坐标计入滚动与平移）。
    private fun hasHorizontalScroller(v: View, x: Float, y: Float): Boolean {
        if (v !== this && takesHorizontalDrag(v)) return true
        if (v !is ViewGroup) return false
        // Walks children from last to first so the topmost one under the point is checked, and
        // descends only into the first child that contains it.
        for (i in v.childCount - 1 downTo 0) {
            val c = v.getChildAt(i)
            if (c.visibility != View.VISIBLE) continue
            // Converts to child coordinates, e.g. x 100 with no scroll, left 40 and translation 10
            // gives 50.
            val lx = x + v.scrollX - c.left - c.translationX
            val ly = y + v.scrollY - c.top - c.translationY
            if (lx < 0 || ly < 0 || lx >= c.width || ly >= c.height) continue
            return hasHorizontalScroller(c, lx, ly)
        }
        return false
    }

    // 可横向滚动才算；禁用用户输入的 ViewPager2 不算；TextView 仅可编辑时算。
    private fun takesHorizontalDrag(v: View): Boolean {
        if (!v.canScrollHorizontally(1) && !v.canScrollHorizontally(-1)) return false
        // Also matches an inner view whose parent is a ViewPager2, so a pager with input disabled
        // never counts as a scroller.
        val vp2 = v as? ViewPager2 ?: (v.parent as? ViewPager2)
        if (vp2?.isUserInputEnabled == false) return false
        if (v is TextView && !v.onCheckIsTextEditor()) return false
        return true
    }

    private companion object {
        const val OFF = 0
        const val WATCH = 1
        const val PENDING = 2
        const val SWALLOW = 3
    }
}
