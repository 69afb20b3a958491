/*
 * Only the exact mode string "everyone" counts as deleting for everyone; any other mode is treated
 * as a local delete and shows the hint.
 */
package com.selrovel.scrm

/**
 * [ChatActivity] 中 submitDelete 的结果回调；收到成功后：
 * 1. 立即在屏幕上移除该消息
 * 2. 持久化本地删除记录
 * 3. 非 "everyone" 模式下给一句提示
 */
internal class SubmitDeleteCallback(
    private val mode: String,
    private val activity: ChatActivity,
    private val msgKey: String,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        // A failed request changes nothing and shows nothing.
        if (!ok) return
        val everyone = mode == "everyone"
        activity.applyRemovedOnScreen(msgKey, everyone)
        // 2. 持久化
        DeletedMsgSync.applyLocal(
            activity, activity.accountId, activity.contactKey, msgKey, everyone,
        )
        // 3. 用户反馈
        if (!everyone) {
            LwHint.show(activity, R.string.msg_delete_done)
        }
    }
}
