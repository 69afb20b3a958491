/*
 * Callback that shows a delivered bitmap in the ImageView it was built with.
 */
package com.selrovel.scrm

import android.graphics.Bitmap
import android.widget.ImageView

internal class FullImageSetter(private val big: ImageView) : (Bitmap) -> Unit {
    override fun invoke(bmp: Bitmap) { big.setImageBitmap(bmp) }
}
