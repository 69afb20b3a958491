package com.selrovel.scrm

import android.view.View
import com.selrovel.scrm.MediaViewer.VideoPage

/** Clear the in-flight flag and announce success/failure of saving the video. */
internal class VideoSaveResultHandler(
    private val gen: Int,
    private val page: VideoPage,
    private val viewer: MediaViewer,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        // Spinner state is reset only if the page still has the same binding; the result hint
        // shows regardless.
        if (gen == page.gen) { page.saving = false; page.dlSpin.visibility = View.GONE; page.dlIcon.visibility = View.VISIBLE }
        LwHint.show(viewer.act, if (ok) "已保存到手机相册" else "保存失败，请重试", error = !ok)
    }

}
