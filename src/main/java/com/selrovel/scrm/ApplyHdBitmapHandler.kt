/*
 * Handles an HD bitmap arriving for an image page: it becomes the page source and is shown
 * directly, or first re-rendered with the OCR overlay.
 */
package com.selrovel.scrm

import android.graphics.Bitmap
import android.view.View
import com.selrovel.scrm.MediaViewer.ImagePage

/** Swap in the HD bitmap and re-render the translated overlay if that mode is on. */
internal class ApplyHdBitmapHandler(
    private val viewer: MediaViewer,
    private val gen: Int,
    private val page: ImagePage,
) : (Bitmap) -> Unit {
    override fun invoke(bmp: Bitmap) {
        // Drops stale results from a closed viewer, a newer page generation or an inactive page.
        if (viewer.closed || gen != page.gen || !page.active) return
        // The cached overlay is cleared because it was drawn on the replaced bitmap.
        page.gotHd = true; page.srcBitmap = bmp; page.translatedBmp = null
        val blocks = page.ocrBlocks
        if (page.showingTranslated && blocks != null) {
            viewer.act.renderOcrAsync(bmp, blocks, ApplyHdRenderCallback(viewer, gen, page, bmp))
        } else { page.zoom.setImageBitmap(bmp); page.zoom.refit(); page.hint.visibility = View.GONE }
    }

}
