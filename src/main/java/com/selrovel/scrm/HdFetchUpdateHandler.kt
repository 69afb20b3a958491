/*
 * Turns HD fetch updates into the page's progress hint, applies the HD image when ready, and
 * handles failure through the hint.
 */
package com.selrovel.scrm

import android.view.View
import com.selrovel.scrm.MediaViewer.ImagePage

/** Map a [MediaFetch.Update] from the HD fetch to hint text/state. */
internal class HdFetchUpdateHandler(
    private val viewer: MediaViewer,
    private val gen: Int,
    private val page: ImagePage,
    private val msgKey: String,
) : (MediaFetch.Update) -> Unit {
    override fun invoke(u: MediaFetch.Update) {
        if (viewer.closed || gen != page.gen || !page.active) return
        // Also skips updates once the activity is finishing or destroyed.
        if (viewer.act.isFinishing || viewer.act.isDestroyed) return
        // Byte progress becomes a percentage through pctOf. A cancellation hides the hint instead
        // of reporting failure, and other update kinds are ignored.
        when (u) {
            is MediaFetch.Update.FetchingBytes ->
                page.hint.text = viewer.act.getString(R.string.image_hd_loading_pct, viewer.act.pctOf(u.received, u.total))
            is MediaFetch.Update.LoadingPct ->
                page.hint.text = viewer.act.getString(R.string.image_hd_loading_pct, u.pct)
            is MediaFetch.Update.Ready -> page.applyHd(msgKey)
            is MediaFetch.Update.Failed -> if (u.cancelled) page.hint.visibility = View.GONE else page.hintFail(u.message)
            else -> Unit
        }
    }

}
