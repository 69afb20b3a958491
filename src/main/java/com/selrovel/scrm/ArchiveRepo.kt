/*
 * Sends archive or unarchive requests as task.submit messages over RtHub and tracks each one by a
 * generated task id until onTaskResult sees its result. setArchive rejects at once, calling back
 * false, when RtHub is disconnected, the account's host is down or the send fails; otherwise the
 * pending entry waits. onTaskResult removes the entry on a final status, shows a hint on the UI
 * thread and calls the callback. reset drops all entries.
 */
package com.selrovel.scrm

import android.app.Activity
import org.json.JSONObject
import java.util.UUID

/**
 * 归档变更仓库：归档/接回都通过 RtHub 以 task.submit 下发——必须在线、账号所绑电脑不能掉线。
 *
 * 结果经 [onTaskResult] 回来，Activity 传进来的回调只触发一次。
 */
object ArchiveRepo {

    /**
     * Holds the requesting page for showing hints, whether the task archives or unarchives (which
     * picks the success message), and the optional callback.
     */
    private class Pending(val activity: Activity, val archive: Boolean, val done: ((Boolean) -> Unit)?)

    private val pending = HashMap<String, Pending>()

    /** 下发归档/接回任务；必须在线，结果回来时用原生提示告诉客户。 */
    fun setArchive(
        activity: Activity,
        accountId: String,
        contactKey: String,
        contactTitle: String,
        archive: Boolean,
        done: ((Boolean) -> Unit)? = null
    ) {
        if (!RtHub.connected) {
            LwHint.show(activity, R.string.chat_error_offline_cloud, error = true)
            done?.invoke(false)
            return
        }
        // 账号绑的电脑已掉线时直接挡掉，不下发任务。
        if (TabsActivity.accountHostDown(accountId)) {
            LwHint.show(activity, R.string.chat_op_host_offline, error = true)
            done?.invoke(false)
            return
        }
        val taskId = "arch-" + UUID.randomUUID()
        // 顺手清掉页面已结束/销毁、却还挂着的 pending。
        pending.entries.removeAll { it.value.activity.isFinishing || it.value.activity.isDestroyed }
        /**
         * The entry is registered before sending, so a result that arrives quickly still finds it.
         */
        pending[taskId] = Pending(activity, archive, done)
        LwHint.show(activity, R.string.archive_doing, true)
        val ok = RtHub.send("task.submit", JSONObject()
            .put("taskId", taskId)
            .put("type", "set_archive")
            .put("accountId", accountId)
            .put("archive", archive)
            .put("target", JSONObject().put("chatRef", JSONObject()
                .put("contactKey", contactKey)
                .put("contactTitle", contactTitle))))
        if (!ok) {
            pending.remove(taskId)
            LwHint.show(activity, R.string.chat_error_offline_cloud, error = true)
            done?.invoke(false)
        }
    }

    /** 切账号（登出/换登）：清掉挂着的归档回调。 */
    fun reset() {
        pending.clear()
    }

    /** 任务结果入口；返回是否被本仓库认领 */
    fun onTaskResult(taskId: String, status: String, error: String): Boolean {
        if (!pending.containsKey(taskId)) return false
        // Other statuses keep the entry and still return true, so intermediate updates are claimed
        // without using up the callback.
        if (status != "done" && status != "failed" && status != "skipped") return true // 还没结束
        val p = pending.remove(taskId) ?: return false
        val ok = status == "done"
        // The entry is already removed here, so a finished or destroyed page gets neither a hint
        // nor a callback.
        if (p.activity.isFinishing || p.activity.isDestroyed) return true
        p.activity.runOnUiThread {
            if (ok) {
                LwHint.show(p.activity, if (p.archive) R.string.archive_done else R.string.unarchive_done)
            } else {
                LwHint.show(p.activity, p.activity.getString(R.string.archive_failed,
                    error.ifEmpty { "未知错误" }), long = true, error = true)
            }
            p.done?.invoke(ok)
        }
        return true
    }
}
