package com.selrovel.scrm

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/** Shared small chip factories. */
object Chips
{
    /**
     * A small rounded bold label chip. [fg]/[bg] are ARGB colors supplied by
     * the caller.
     */
    @Suppress("DEPRECATION")
    fun tagChip(context: Context, text: String, fg: Int, bg: Int, sizeSp: Float = 9.5f): TextView
    {
        val d = context.resources.displayMetrics.density
        return TextView(context).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(fg)
            typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply {
                cornerRadius = 6 * d; setColor(bg)
            }
            // At density 2 this gives 14px horizontal and 3px vertical padding; toInt truncates
            // fractions.
            setPadding((7 * d).toInt(), (1.5f * d).toInt(), (7 * d).toInt(), (1.5f * d).toInt())
            // WRAP_CONTENT for both sides; the right margin separates adjacent chips.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = (5 * d).toInt() }
        }
    }

    /**
     * A pill filter chip. Selected = accent ink text on the soft-accent fill
     * with the bubble-out outline; unselected = secondary ink on the surface
     * fill with a neutral outline. A fresh instance is built per call —
     * LayoutParams can't be shared across views.
     */
    @Suppress("DEPRECATION")
    fun filterChip(context: Context, text: String, selected: Boolean): TextView
    {
        val d = context.resources.displayMetrics.density
        return TextView(context).apply {
            this.text = text
            textSize = 12f
            setTextColor(context.getColor(if (selected) R.color.lw_accent_ink else R.color.lw_ink_2))
            // Bold marks the selected chip.
            if (selected) typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply {
                // A radius far larger than the chip height gives fully rounded pill ends.
                cornerRadius = 999 * d
                setColor(context.getColor(if (selected) R.color.lw_accent_soft else R.color.lw_surface))
                // The stroke width truncates, so below density 1 it becomes 0px and no outline
                // shows.
                setStroke((1 * d).toInt(), context.getColor(if (selected) R.color.lw_bubble_out_line else R.color.lw_line))
            }
            setPadding((11 * d).toInt(), (4 * d).toInt(), (11 * d).toInt(), (4 * d).toInt())
            // A new LayoutParams per chip, since one instance can't be shared across views.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = (7 * d).toInt() }
        }
    }
}
