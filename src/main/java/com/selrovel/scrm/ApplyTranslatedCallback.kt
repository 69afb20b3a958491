/*
 * Receives the translated rendering of a page's source bitmap and either shows it and marks the
 * page translated, or shows a timed hint.
 */
package com.selrovel.scrm

import android.graphics.Bitmap
import com.selrovel.scrm.MediaViewer.ImagePage

/** Show the rendered translated overlay, or surface a hint on failure/none. */
internal class ApplyTranslatedCallback(
    private val viewer: MediaViewer,
    private val gen: Int,
    private val page: ImagePage,
    private val src: Bitmap,
) : (Bitmap?, Int) -> Unit {
    override fun invoke(rendered: Bitmap?, count: Int) {
        if (viewer.closed || gen != page.gen || !page.active) return
        if (page.srcBitmap !== src) return           // source bitmap changed mid-render; skip
        when {
            rendered == null -> page.showOcrHint("渲染失败，请重试", 2_600)
            // A zero count means nothing was drawn, so the source stays shown and the translated
            // flag is left as it is.
            count == 0 -> page.showOcrHint("图中文字无需翻译（都是品牌名或数字）", 2_600)
            else -> { page.translatedBmp = rendered; page.showingTranslated = true; page.zoom.setImageBitmap(rendered); page.hideOcrHint() }
        }
    }

}
