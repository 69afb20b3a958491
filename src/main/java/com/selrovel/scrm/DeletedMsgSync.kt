package com.selrovel.scrm

import android.content.Context
import org.json.JSONObject

/**
 * Deleted-message state. The server pushes `message.deleted` / `message.revoked`
 * over the realtime connection; this listener removes / marks the cached message.
 */
object DeletedMsgSync : RtHub.Listener {
    /**
     * Volatile makes the context set in init visible to whichever thread delivers realtime events.
     */
    @Volatile private var app: Context? = null

    fun init(context: Context) {
        // Keeping the application context means this singleton does not hold on to an Activity.
        app = context.applicationContext
    }

    /** Apply a deletion/revoke to the local cache. */
    fun applyLocal(context: Context, accountId: String, contactKey: String, msgKey: String, revoke: Boolean) {
        // Any empty key skips both the cache update and the media eviction.
        if (accountId.isEmpty() || contactKey.isEmpty() || msgKey.isEmpty()) return
        MessagesCache.applyRemoval(context, Session.token(context), accountId, contactKey, msgKey, revoke)
        // Drop any cached media for that message.
        MediaLoader.evict(context, accountId, msgKey)
    }

    override fun onRtEvent(type: String, data: JSONObject) {
        if (type != "message.revoked" && type != "message.deleted") return
        // Events that arrive before init are dropped, not queued.
        val ctx = app ?: return
        val accountId = cleanString(data, "accountId")
        // contactKey is nested under chatRef. If chatRef is missing, the key is "" and applyLocal
        // ignores the event.
        val contactKey = data.optJSONObject("chatRef")?.let { cleanString(it, "contactKey") }.orEmpty()
        val msgKey = cleanString(data, "msgKey")
        applyLocal(ctx, accountId, contactKey, msgKey, revoke = type == "message.revoked")
    }

    override fun onRtState(connected: Boolean) = Unit
}
