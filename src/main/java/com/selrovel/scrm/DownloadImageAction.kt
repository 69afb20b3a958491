package com.selrovel.scrm

import com.selrovel.scrm.MediaViewer.ImagePage

/**
 * "下载图片" — save the currently-displayed bitmap (translated if active, otherwise
 * the source) to the gallery via the activity helper.
 */
internal class DownloadImageAction(
    private val page: ImagePage,
    private val viewer: MediaViewer,
) : () -> Unit {
    override fun invoke() {
        // Saves whichever mode is showing; a null target means nothing has loaded yet, so only a
        // hint appears.
        val target = if (page.showingTranslated) page.translatedBmp else page.srcBitmap
        if (target == null) LwHint.show(viewer.act, "图片还在加载，稍后再试")
        else viewer.act.saveImageToGallery(target)
    }

}
