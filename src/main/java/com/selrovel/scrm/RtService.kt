/*
 * Foreground service that keeps the realtime session running and turns its events into badges,
 * notification preferences and message notifications. onCreate posts the foreground notification
 * and registers with RtHub, onStartCommand starts RtHub with the stored token or stops itself when
 * there is none, and onDestroy unregisters. Only three event types are handled: unread totals,
 * per-platform notification preferences and inbound messages. Inbound messages pass direction,
 * ring, mute, active-chat and platform checks before a banner is posted.
 */
package com.selrovel.scrm

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import org.json.JSONObject

class RtService : Service(), RtHub.Listener {
    companion object {
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, RtService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RtService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Notifier.ensureChannels(this)
        startForeground(1, Notifier.serviceNotification(this))
        RtHub.addListener(this)
    }

    /**
     * Repeated start commands are harmless because RtHub.start ignores calls while a socket
     * exists; START_STICKY asks the system to recreate the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val token = Session.token(this)
        // With no stored token the service stops and does not ask to be recreated.
        if (token.isEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        RtHub.start(token)
        return START_STICKY
    }

    override fun onDestroy() {
        RtHub.removeListener(this)
        super.onDestroy()
    }

    override fun onRtState(connected: Boolean) = Unit

    override fun onRtEvent(type: String, data: JSONObject) {
        if (type == "account.unread") {
            Badge.setTotal(this, data.optInt("unreadTotal", 0))
            return
        }
        if (type == "sns.notifyPref") {
            // 服务端下发该平台通知偏好——只更新本地、不回弹服务器。
            // sns 缺/非法即整事件丢弃，不静默覆盖（非布尔 enabled 亦丢弃）
            val plat = Sns.of(data.opt("sns"))
            // A safe cast rather than optBoolean, so a string such as "true" yields null and the
            // event is dropped.
            val enabled = data.opt("enabled") as? Boolean
            if (plat.isNotEmpty() && enabled != null) Prefs.setSnsNotify(this, plat, enabled)
            return
        }
        if (type != "message.inbound") return
        if (data.optString("direction") != "in") return
        // Only an explicit false stops processing; a missing ring field continues.
        if (data.opt("ring") == false) return
        // 账号↔平台映射随事件记下，之后的免打扰与通知渲染都能认出平台
        Sns.noteAccount(this, data.optString("accountId"), Sns.of(data.opt("sns")))
        val accountId = data.optString("accountId")
        val contactKey = data.optJSONObject("chatRef")?.optString("contactKey").orEmpty()
        // Mute applies only when both keys are non-empty, and a muted chat is still handled when
        // mentionsMe is exactly true.
        if (accountId.isNotEmpty() && contactKey.isNotEmpty() && Prefs.isMuted(this, accountId, contactKey)
            && data.opt("mentionsMe") != true) return
        // Platform notifications being off still lets the unread count below advance, but skips
        // the badge bump and the banner.
        val snsMuted = !Prefs.snsNotifyOn(this, Sns.ofAccount(this, accountId))
        if (!snsMuted) Badge.onNewMessage(this)
        val chatRef = data.optJSONObject("chatRef") ?: return
        val conversationId = chatRef.optString("contactKey")
        if (accountId.isEmpty() || conversationId.isEmpty()) return
        // The chat currently open, matched as accountId|contactKey, gets neither an unread bump
        // nor a banner.
        if (ChatActivity.activeChatKey == "$accountId|$conversationId") return
        // While TabsActivity.listening is false the unread count is kept here; a negative stored
        // count restarts at 1, otherwise it grows by one, so 4 becomes 5.
        if (!TabsActivity.listening) {
            val current = Prefs.unreadCountOf(this, accountId, conversationId)
            Prefs.setUnreadCount(this, accountId, conversationId, if (current < 0) 1 else current + 1)
        }
        if (snsMuted) return
        val title = Sns.titleOr(chatRef.cleanString("contactTitle"), conversationId,
            Sns.ofAccount(this, accountId), getString(R.string.chat_title_untitled))
        // Prefers the translated text, then the original text, then a generic string.
        var text = data.cleanString("translated").ifEmpty { data.cleanString("text") }
            .ifEmpty { getString(R.string.notif_new_message) }
        // 群成员发言：横幅文本前加发言人（昵称 + ~authorPush），无 authorKey 不加
        val groupSender = (data.opt("authorKey") as? String).orEmpty().let { authorKey ->
            if (authorKey.isNotEmpty()) listOf(data.opt("authorName") as? String ?: "",
                (data.opt("authorPush") as? String).orEmpty().let { if (it.isEmpty()) "" else "~$it" })
                .filter { it.isNotEmpty() }.joinToString(" ") else ""
        }
        if (groupSender.isNotEmpty()) text = getString(R.string.notif_group_sender, groupSender, text)
        Notifier.postMessage(
            this,
            accountId,
            "",
            conversationId,
            title,
            text,
            data.optString("msgKey"),
            data.opt("isGroup") == true,
            data.opt("canMute") == true)
    }
}
