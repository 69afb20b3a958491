package com.selrovel.scrm

import android.graphics.Bitmap
import com.selrovel.scrm.MediaViewer.VideoPage

/** Show the decoded cover frame unless the viewer/page moved on. */
internal class BindCoverHandler(
    private val viewer: MediaViewer,
    private val gen: Int,
    private val page: VideoPage,
) : (Bitmap) -> Unit {
    override fun invoke(bmp: Bitmap) {
        // No active check: a cover may bind while its page is off-screen.
        if (viewer.closed || gen != page.gen) return
        page.cover.setImageBitmap(bmp)
    }

}
