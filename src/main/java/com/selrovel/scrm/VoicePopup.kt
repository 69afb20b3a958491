/*
 * Shows a short label in a focusable PopupWindow centred horizontally above an anchor view, and
 * keeps it in current so that the next show or an explicit dismiss can close it. The bubble is
 * measured before display because its size drives the offset that lifts it above the anchor.
 */
package com.selrovel.scrm

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

/**
 * 显示在锚点上方的单行胶囊提示；同一时间只保留一个，弹出新的会先收起旧的。
 */
object VoicePopup {
    private var current: PopupWindow? = null

    fun show(anchor: View, label: String, onClick: (() -> Unit)?) {
        val ctx = anchor.context
        // Closes the previous popup first, even when this call then returns because the anchor is
        // detached.
        dismiss()
        if (!anchor.isAttachedToWindow) return
        val d = ctx.resources.displayMetrics.density
        fun dp(v: Float) = (v * d).toInt()
        val bubble = TextView(ctx).apply {
            text = label
            setTextColor(ctx.getColor(R.color.lw_popup_ink))
            gravity = Gravity.CENTER
            textSize = 13.5f
            val h = dp(18f)
            setPadding(h, dp(9f), h, dp(9f))
            setBackgroundResource(R.drawable.bg_copy_popup)
            isClickable = onClick != null
        }
        val pop = PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            elevation = dp(6f).toFloat()
            isOutsideTouchable = true
        }
        current = pop
        if (onClick != null) bubble.setOnClickListener { onClick() }
        // Unspecified measure specs give the bubble's natural size, which the offsets below rely
        // on.
        bubble.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // Example: anchor 200x100 px, bubble 120x60, density 2 gives x = 40 to centre it, and y =
        // -(100+60+12) = -172 moves it from below the anchor to 12 px above it.
        pop.showAsDropDown(anchor, (anchor.width - bubble.measuredWidth) / 2, -(anchor.height + bubble.measuredHeight + dp(6f)), Gravity.START)
    }

    fun dismiss() {
        // The dismiss call is wrapped so that closing a popup whose window is already gone cannot
        // throw out of show.
        current?.let { runCatching { it.dismiss() } }
        current = null
    }
}
