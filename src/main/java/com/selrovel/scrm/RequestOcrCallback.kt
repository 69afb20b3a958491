/*
 * Handles the OCR response on the UI thread: stores the recognized blocks and applies the
 * translated view, or maps the failure to a timed hint.
 */
package com.selrovel.scrm

import com.selrovel.scrm.MediaViewer.ImagePage
import org.json.JSONObject

/** Handle the OCR result on the main thread: store blocks + apply, or a mapped hint. */
internal class RequestOcrCallback(
    private val viewer: MediaViewer,
    private val gen: Int,
    private val page: ImagePage,
) : (Boolean, Int, JSONObject?, String?) -> Unit {
    override fun invoke(infoOk: Boolean, status: Int, info: JSONObject?, err: String?) = viewer.act.runOnUiThread {
        if (viewer.closed || gen != page.gen || !page.active) return@runOnUiThread
        // Cleared on every fresh outcome so the long-press menu becomes usable again.
        page.ocrInFlight = false
        if (infoOk && info != null) {
            val blocks = info.optJSONArray("blocks")
            if (blocks == null || blocks.length() == 0) { page.showOcrHint("图中没有识别到文字", 2_600); return@runOnUiThread }
            page.ocrBlocks = blocks; page.applyTranslated()
        } else page.showOcrHint(when {
            // A 404 with hostOnline false gets its own message. A missing hostOnline counts as
            // online and falls through to the generic 404 text, and status 0 is treated as no
            // network.
            status == 404 && info != null && !info.optBoolean("hostOnline", true) -> "电脑客户端不在线，取不到原图，无法翻译"
            status == 404 -> "原图还在从电脑端传输，请稍后再试"
            status == 429 -> "今日识图额度已用完，请明天再试"
            status == 0 -> "网络连接失败，请检查手机网络后重试"
            else -> "识别失败，请重试"
        }, 3_000)
    }

}
