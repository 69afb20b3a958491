/*
 * Save callback that runs on the UI thread, calling reload after success or toasting the message
 * (or a default) when saving fails.
 */
package com.selrovel.scrm

/**
 * 快捷短语“编辑”保存回调。
 * 成功 → reload() 刷新列表；失败 → toastError(msg ?: "保存失败")。
 */
internal class TeamQuickEditSaveHandler(private val activity: ChatActivity, private val reload: () -> Unit) : ((Boolean, String?) -> Unit) {
    override fun invoke(ok: Boolean, msg: String?) {
        activity.runOnUiThread { if (ok) reload() else activity.toastError(msg ?: "保存失败") }
    }
}
