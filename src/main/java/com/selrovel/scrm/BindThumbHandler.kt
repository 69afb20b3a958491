package com.selrovel.scrm

import android.graphics.Bitmap
import com.selrovel.scrm.MediaViewer.ImagePage

/** Thumbnail decoded — keep it, and show it if HD hasn't landed. */
internal class BindThumbHandler(
    private val viewer: MediaViewer,
    private val gen: Int,
    private val page: ImagePage,
) : (Bitmap) -> Unit {
    override fun invoke(bmp: Bitmap) {
        // No active check: the thumb is cached even for an inactive page.
        if (viewer.closed || gen != page.gen) return
        page.thumb = bmp
        // Never overwrite an HD bitmap that arrived before the thumbnail.
        if (!page.gotHd) { page.srcBitmap = bmp; page.zoom.setImageBitmap(bmp); page.zoom.refit() }
    }

}
