package com.selrovel.scrm

import android.widget.FrameLayout
import com.selrovel.scrm.MediaViewer.ImagePage

/**
 * Long-press menu for an image page. Only fires while the page is active and no OCR
 * request is in flight. Builds a two-item menu and hands off to [MsgMenuPopup].
 */
internal class ImageLongPressAction(
    private val page: ImagePage,
    private val root: FrameLayout,
    private val viewer: MediaViewer,
) : (Float, Float) -> Unit {
    override fun invoke(x: Float, y: Float) {
        // Ignoring presses while OCR is pending keeps a second request or mode switch from racing
        // the result.
        if (!page.active || page.ocrInFlight) return
        val ents = ArrayList<Pair<String, () -> Unit>>()
        // Exactly one of translate or show-original is offered, matching the current mode.
        if (page.showingTranslated) ents += "显示原图" to ShowOriginalAction(page)
        else ents += "翻译" to TranslateOrOcrAction(page)
        ents += "下载图片" to DownloadImageAction(page, viewer)
        MsgMenuPopup.showAt(root, x.toInt(), y.toInt(), ents)
    }

}
