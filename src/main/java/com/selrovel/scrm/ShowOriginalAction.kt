package com.selrovel.scrm

import com.selrovel.scrm.MediaViewer.ImagePage

/** "显示原图" — swap the zoom back to the (possibly HD-upgraded) source bitmap. */
internal class ShowOriginalAction(private val page: ImagePage) : () -> Unit {
    override fun invoke() {
        // The flag clears even if srcBitmap is null; the zoom then keeps its current image.
        page.showingTranslated = false
        page.srcBitmap?.let { page.zoom.setImageBitmap(it) }
    }

}
