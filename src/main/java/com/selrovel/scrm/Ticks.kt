/*
 * Maps a message's send status to a tick glyph and wraps it in a coloured span, giving read status
 * its own colour and the other shown statuses a muted ink.
 */
package com.selrovel.scrm

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

/// 发送态标记：状态对应的勾号字形与着色。
object Ticks {
    fun glyph(status: String): String = when (status) {
        "pending" -> "🕓"
        "sent" -> "✓"
        "delivered", "read" -> "✓✓"
        else -> "" // 其余状态不显示标记
    }

    fun span(context: Context, status: String): CharSequence? {
        val g = glyph(status)
        // Null lets callers leave out the tick for statuses that show none.
        if (g.isEmpty()) return null
        val color = if (status == "read")
            context.getColor(R.color.lw_tick_read) else context.getColor(R.color.lw_ink_3)
        return SpannableString(g).apply {
            // The span covers the whole string, which can be two chars long.
            setSpan(ForegroundColorSpan(color), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
