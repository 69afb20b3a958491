/*
 * Makes a FrameLayout measure square by passing its width spec for both dimensions, so its height
 * follows its width.
 */
package com.selrovel.scrm

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** FrameLayout that renders square: height == width. */
class SquareFrameLayout @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // The parent's height spec is ignored, so an exact 300px width yields a 300×300 layout.
    super.onMeasure(widthMeasureSpec, widthMeasureSpec)
  }
}
