package com.selrovel.scrm

import android.content.Context

import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

/**
 * 通知消息框 [屏蔽本联系人]：把某单聊设为免打扰。
 *
 * 经 POST /rt/app/task-submit 提交 type=set_mute 任务，结果经 RT 的 task.result 事件回推。
 * 提交成功或 task.result 为 done（可能早于 POST 回答）时写本地静音并取消该聊天的系统通知；
 * 带 "notif-mute-" 前缀的 task.result 为 failed 时回滚本地静音并提示。
 */
object NotifMute : RtHub.Listener {
    private const val TASK_PREFIX = "notif-mute-"   // task.result 里只用该前缀过滤本对象提交的 set_mute
    @Volatile
    private var app: Context? = null
    // 在途 set_mute 任务 → (accountId, contactKey)，结果回来时收尾用
    private val inFlight = ConcurrentHashMap<String, Pair<String, String>>()

    // 消息框「屏蔽本联系人」广播 action / extras。
    const val ACTION = "com.selrovel.scrm.NOTIF_MUTE"
    const val EXTRA_ACCOUNT = "notifMuteAccount"
    const val EXTRA_CONTACT = "notifMuteContact"
    const val EXTRA_TITLE = "notifMuteTitle"

    /** 保存 application context，供 RT 事件回调使用。 */
    fun init(context: Context) {
        app = context.applicationContext
    }

    /**
     * 提交一条 set_mute（把 accountId+contactKey 设为免打扰）。
     * token 为空或任一 id 为空 → 直接 finish()（不发 POST）。
     * 提交成功（POST 成功且 status 非 skipped/failed、任务仍在途）→ 写本地静音 + 取消该聊天的系统通知
     * （task.result 已先到时由 onRtEvent 写过）；
     * 否则移出在途表并提示错误。[finish] 在回调结束时调用。
     */
    fun submit(context: Context, accountId: String, contactKey: String, contactTitle: String, finish: () -> Unit) {
        val token = Session.token(context)
        // finish must still run on this early return, or the receiver's pending broadcast is never
        // released.
        if (token.isEmpty() || accountId.isEmpty() || contactKey.isEmpty()) { finish(); return }
        // taskId 以 TASK_PREFIX 开头，供 onRtEvent 过滤
        val taskId = TASK_PREFIX + java.util.UUID.randomUUID().toString()
        val body = JSONObject()
            .put("taskId", taskId)
            .put("type", "set_mute")
            .put("accountId", accountId)
            .put("target", JSONObject().put("chatRef", JSONObject().put("contactKey", contactKey).put("contactTitle", contactTitle)))
            .put("muted", true)
        // The task is registered before the POST so an RT result that beats the POST callback can
        // still be matched.
        inFlight[taskId] = accountId to contactKey
        ApiClient.postJsonWithStatus("/rt/app/task-submit", body, token, callback = { ok, _, data, _ ->
            try {
                // A missing status reads as "" and counts as accepted.
                val statusStr = data?.optString("status") ?: ""
                if (ok && statusStr != "skipped" && statusStr != "failed") {
                    // 任务仍在途（未被 onRtEvent 收尾）才写静音并取消已发通知
                    if (inFlight.containsKey(taskId)) {
                        Prefs.setMuted(context, accountId, contactKey, true, 0L)
                        Notifier.cancelMessage(context, accountId, contactKey)
                    }
                    finish()
                } else {
                    // 任务被拒（skipped）、执行失败（failed）或请求失败：只提示，不写静音
                    inFlight.remove(taskId)
                    // Server error text is used only when the request itself succeeded. Otherwise
                    // the generic retry string is shown.
                    val msg = if (ok) (data?.cleanString("error") ?: "") else ""
                    if (msg.isNotEmpty()) LwHint.show(context, msg, false, true, true)
                    else LwHint.show(context, R.string.notif_mute_failed_retry, false, true, true)
                    finish()
                }
            } catch (e: Throwable) {
                // finish runs before rethrowing so the broadcast is never left pending.
                finish()
                throw e
            }
        })
    }

    /**
     * RT 事件：只处理 taskId 带 TASK_PREFIX 的 task.result；终态时移出在途表，done 时写本地静音并取消通知，
     * failed 时回滚本地静音并提示。
     */
    override fun onRtEvent(type: String, data: JSONObject) {
        if (type != "task.result") return
        val taskId = data.optString("taskId")
        if (!taskId.startsWith(TASK_PREFIX)) return
        val status = data.optString("status")
        // Non-terminal statuses leave the task in inFlight.
        if (status != "done" && status != "failed" && status != "skipped") return
        // Unknown or already-handled ids are ignored, so a duplicate result acts once.
        val key = inFlight.remove(taskId) ?: return
        when (status) {
            "done" -> {
                // 结果可能早于 POST 回答（那时任务已不在途，回调不再写），在此写静音并取消通知
                val ctx = app ?: return
                Prefs.setMuted(ctx, key.first, key.second, true, 0L)
                Notifier.cancelMessage(ctx, key.first, key.second)
            }
            "failed" -> {
                // Before init(), a failure still clears the entry but does no rollback and shows
                // no hint.
                val ctx = app ?: return
                // 回滚本地静音并提示失败原因
                Prefs.setMuted(ctx, key.first, key.second, false, 0L)
                val reason = data.cleanString("error").ifEmpty { "执行失败" }
                LwHint.show(ctx, ctx.getString(R.string.notif_mute_failed, reason), false, true, true)
            }
        }
    }

    override fun onRtState(connected: Boolean) {}
}
