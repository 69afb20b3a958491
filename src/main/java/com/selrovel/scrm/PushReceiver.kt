/*
 * Handles the push SDK's callbacks for registration, notification arrival and notification taps.
 * On arrival, a logged-out session cancels the SDK notification and drops it. A logged-in session
 * parses the extras, updates the badge and notifies RtHub on the main thread. It also reports
 * delivery delay, and payloads carrying both account and contact are reposted through Notifier,
 * after which the SDK's own notification is cancelled. Taps read the same extras keys to open a
 * chat, or fall back to the launcher intent. Registration hands the id to PushRepo.
 */
package com.selrovel.scrm

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import org.json.JSONArray
import org.json.JSONObject

/**
 * 极光推送接收器。
 *
 * ●通知到达:未登录则撤掉极光通知并丢弃;登录态下解析 extras(角标总数、账号、会话等),
 *   带账号+联系人的推送改由 postMessage 发会话通知,并撤掉极光原通知。
 * ●通知点开:进会话(需登录)或回首页。  ● onRegister:保存 registrationId 并上报服务端。
 */
class PushReceiver : JPushMessageReceiver() {

    /**
     * Saving before report lets PushRepo read the id from prefs; report itself returns early when
     * logged out, so the id is kept for a later attempt.
     */
    override fun onRegister(context: Context, registrationId: String?) {
        Log.i("JPush", "RegistrationID = $registrationId")
        if (!registrationId.isNullOrEmpty()) {
            PushRepo.saveRegId(context, registrationId)
            PushRepo.report(context)
        }
    }

    override fun onNotifyMessageArrived(context: Context, message: NotificationMessage?) {
        val raw = message?.notificationExtras
        // An empty session token counts as logged out; a notification id of 0 is the fallback for
        // a missing message and is never cancelled.
        if (Session.token(context).length == 0) {
            // 退登态:撤掉极光通知,写一行黑匣子后丢弃
            try {
                val nid = message?.notificationId ?: 0
                if (nid != 0) {
                    context.getSystemService(NotificationManager::class.java)?.cancel(nid)
                }
            } catch (t: Throwable) {
                Log.w("JPush", "退登态撤极光通知失败: ${t.message}")
            }
            BlackBox.log("push.dropped-logged-out")
            return
        }

        // 解析 extras:账号、联系人、消息键、推送时间、会话标题、群/静音标记
        var accountId = ""
        var contactKey = ""
        var msgKey = ""
        var contactTitle = ""
        var isGroup = false
        var canMute = false
        var pushAt = 0L // 服务端推送时间,用于送达延迟上报
        // All fields are parsed inside one try, so a throw keeps earlier fields and leaves later
        // ones at defaults; e.g. if Sns.noteAccount throws, isGroup and canMute stay false.
        if (!raw.isNullOrEmpty()) {
            try {
                val ej = JSONObject(raw)
                if (ej.has("unreadTotal")) {
                    // The badge total is only overwritten when the key is present; a non-numeric
                    // value yields 0.
                    Badge.setTotal(context, ej.optInt("unreadTotal", 0))
                }
                accountId = ej.optString("accountId")
                contactKey = ej.optString("contactKey")
                msgKey = ej.optString("msgKey")
                pushAt = ej.optLong("pushAt", 0L)
                // opt plus as? turns a non-string contactTitle, such as a number or JSON null,
                // into an empty string rather than its text form.
                contactTitle = (ej.opt("contactTitle") as? String) ?: ""
                Sns.noteAccount(context, accountId, Sns.of(ej.opt("sns")))
                // Comparing with true accepts only a JSON boolean; the string "true" or 1 leaves
                // the flag false.
                isGroup = ej.opt("isGroup") == true
                canMute = ej.opt("canMute") == true
            } catch (t: Throwable) {
                Log.w("JPush", "解析推送 extras 失败: ${t.message}")
            }
        }
        // Posting to the main looper makes RtHub.onPushArrived run on the main thread whatever
        // thread this callback runs on.
        Handler(Looper.getMainLooper()).post {
            RtHub.onPushArrived()
        }
        // pushAt defaults to 0, so payloads without a positive pushAt send no delay report.
        if (pushAt > 0) reportArrived(context, pushAt)
        Badge.onNewMessage(context)
        // 只有带账号+联系人的推送才改发会话通知
        if (accountId.isNotEmpty() && contactKey.isNotEmpty()) {
            val body = message?.notificationContent ?: ""
            // The title falls back from contactTitle to the SDK title, then Sns.titleOr chooses
            // using contactKey, the account's sns and the untitled string.
            val title =
                contactTitle.ifEmpty { message?.notificationTitle ?: "" }.let { Sns.titleOr(it, contactKey, Sns.ofAccount(context, accountId), context.getString(R.string.chat_title_untitled)) }
            // On SKIPPED the SDK notification is left showing; every other result cancels it
            // below.
            if (Notifier.postMessage(context, accountId, "", contactKey, title, body, msgKey, isGroup, canMute) == Notifier.PostResult.SKIPPED) return
            // 原推送已被会话通知顶替,撤掉极光原通知
            try {
                val nid = message?.notificationId ?: 0
                if (nid != 0) {
                    context.getSystemService(NotificationManager::class.java)?.cancel(nid)
                }
            } catch (t: Throwable) {
                Log.w("JPush", "撤极光原通知失败(不影响,只是会多一条): ${t.message}")
            }
        }
    }

    override fun onNotifyMessageOpened(context: Context, message: NotificationMessage?) {
        // Any failure while building or starting the intent is only logged.
        try {
            var accountId = ""
            var contactKey = ""
            var contactTitle = ""
            var sns = ""
            val raw = message?.notificationExtras
            if (!raw.isNullOrEmpty()) {
                try {
                    val e = JSONObject(raw)
                    accountId = e.optString("accountId")
                    contactKey = e.optString("contactKey")
                    contactTitle = (e.opt("contactTitle") as? String) ?: ""
                    sns = Sns.of(e.opt("sns"))
                } catch (t: Throwable) {
                }
            }
            // A chat opens only with account, contact and a login; otherwise the launcher intent
            // gets NEW_TASK because it is started from a non-activity context.
            val intent = if (accountId.isNotEmpty() && contactKey.isNotEmpty() &&
                Session.token(context).length > 0
            ) {
                // Title chain: contactTitle, then the SDK title, then contactKey.
                val title = contactTitle.ifEmpty { message?.notificationTitle ?: "" }.ifEmpty { contactKey }
                // The payload's sns wins; if empty, the sns recorded for the account is used.
                Notifier.openChatIntent(context, accountId, contactKey, title)
                    .putExtra("openChatSns", sns.ifEmpty { Sns.ofAccount(context, accountId) })
            } else {
                // getLaunchIntentForPackage may return null, in which case nothing is started.
                context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (intent != null) context.startActivity(intent)
        } catch (t: Throwable) {
            Log.w("JPush", "打开会话失败: ${t.message}")
        }
    }

    /** 上报推送送达延迟(via=jpush);失败静默忽略。 */
    private fun reportArrived(context: Context, pushAt: Long) {
        val token = Session.token(context)
        if (token.isEmpty()) return
        // Delay uses the server clock against the server's pushAt; e.g. now 1,000,500 and pushAt
        // 1,000,000 gives delayMs 500.
        val delay = ServerClock.now(context) - pushAt
        val payload = JSONObject()
            .put("items", JSONArray().put(JSONObject().put("via", "jpush").put("delayMs", delay)))
        try {
            // The callback ignores the result, and synchronous exceptions are swallowed.
            ApiClient.postJson("/rt/app/push-ack", payload, token) { _, _, _ -> }
        } catch (t: Throwable) {
        }
    }
}
