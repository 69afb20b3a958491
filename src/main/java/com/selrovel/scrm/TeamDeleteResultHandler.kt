/*
 * Delete-result callback that switches to the UI thread, reloading on success or toasting the
 * message (or a default) on failure.
 */
package com.selrovel.scrm

/**
 * 快捷短语“删除”回调。
 * 成功 → reload() 刷新列表；失败 → toastError(msg ?: "删除失败")。
 */
internal class TeamDeleteResultHandler(private val activity: ChatActivity, private val reload: () -> Unit) : ((Boolean, String?) -> Unit) {
    override fun invoke(ok: Boolean, msg: String?) {
        activity.runOnUiThread { if (ok) reload() else activity.toastError(msg ?: "删除失败") }
    }
}
