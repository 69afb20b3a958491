/*
 * Completes the HD re-render by showing the translated result or reverting to the plain HD bitmap,
 * then refits and hides the hint.
 */
package com.selrovel.scrm

import android.graphics.Bitmap
import android.view.View
import com.selrovel.scrm.MediaViewer.ImagePage

/** Show the translated bitmap (falling back to the pristine HD one) once OCR rendering finishes. */
internal class ApplyHdRenderCallback(
    private val viewer: MediaViewer,
    private val gen: Int,
    private val page: ImagePage,
    private val bmp: Bitmap,
) : (Bitmap?, Int) -> Unit {
    override fun invoke(rendered: Bitmap?, count: Int) {
        // The identity check discards a render whose HD bitmap has since been replaced.
        if (viewer.closed || gen != page.gen || !page.active || page.srcBitmap !== bmp) return
        if (rendered != null && count > 0) {
            page.translatedBmp = rendered; page.zoom.setImageBitmap(rendered)
        } else {
            page.showingTranslated = false; page.zoom.setImageBitmap(bmp)
        }
        page.zoom.refit(); page.hint.visibility = View.GONE
    }

}
