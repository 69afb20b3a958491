/*
 * Each call returns new LinearLayout params: zero width, weight 1, height dpToPx(density, 44).
 */
package com.selrovel.scrm

import android.widget.LinearLayout

internal class ButtonLayoutParamsProvider(private val density: Float) : () -> LinearLayout.LayoutParams { override fun invoke(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(0, dpToPx(density, 44), 1f) }
