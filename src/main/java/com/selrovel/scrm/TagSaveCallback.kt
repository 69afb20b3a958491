/*
 * Tag-save result handler. On the UI thread it redraws the header tags on success, or else shows
 * an error toast, with fixed fallback text when err is null.
 */
package com.selrovel.scrm

internal class TagSaveCallback(
    private val activity: ChatActivity,
) : (Boolean, String?) -> Unit {
    override fun invoke(ok: Boolean, err: String?) {
        activity.runOnUiThread {
            if (ok) activity.renderHeadTags()
            else activity.toastError(activity.getString(R.string.tags_save_failed, err ?: "未知错误"))
        }
    }
}
