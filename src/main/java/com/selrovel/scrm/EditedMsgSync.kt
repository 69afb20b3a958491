package com.selrovel.scrm

import android.content.Context
import org.json.JSONObject

/**
 * Edited-message state. The server pushes `message.edited` over the realtime connection with
 * `{accountId, chatRef: {contactKey}, msgKey, text, editedAt}` (editedAt = epoch ms, a JSON number);
 * this listener applies the new text to the cached message. The open chat applies it on screen
 * itself (MessagesAdapter.applyEdit).
 */
object EditedMsgSync : RtHub.Listener {
    /**
     * Volatile makes the context set in init visible to whichever thread delivers realtime events.
     */
    @Volatile private var app: Context? = null

    fun init(context: Context) {
        app = context.applicationContext
    }

    override fun onRtEvent(type: String, data: JSONObject) {
        if (type != "message.edited") return
        // Events that arrive before init are dropped, not queued.
        val ctx = app ?: return
        val accountId = cleanString(data, "accountId")
        val contactKey = data.optJSONObject("chatRef")?.let { cleanString(it, "contactKey") }.orEmpty()
        val msgKey = cleanString(data, "msgKey")
        // Only a JSON number counts; a missing or non-numeric editedAt gives 0 and is ignored.
        val editedAt = (data.opt("editedAt") as? Number)?.toLong() ?: 0L
        if (accountId.isEmpty() || contactKey.isEmpty() || msgKey.isEmpty() || editedAt <= 0L) return
        MessagesCache.applyEdit(ctx, Session.token(ctx), accountId, contactKey, msgKey,
            cleanString(data, "text"), editedAt)
    }

    override fun onRtState(connected: Boolean) = Unit
}
