/*
 * Calls the server to fetch a message's full-resolution image (request), polls its progress
 * (status), and builds its direct download URL (hdUrl). Both calls go through ApiClient's JSON
 * helpers. The server's status string is passed on as is, and fallbacks are used only when fields
 * are missing. Query values are URL-encoded as UTF-8.
 */
package com.selrovel.scrm

import java.net.URLEncoder
import org.json.JSONObject

/**
 * 消息高清原图请求（POST /rt/app/image/request）与状态轮询（GET /rt/app/image/status）。
 * 端侧直接遵从服务端返回的 `status`。
 */
object ImageHdRepo {

    /**
     * 请求高清原图。done(status, message)：有响应体时取其 status（缺省按请求成败为 pending / failed），
     * message 为空时改用错误信息；无响应体时为 failed。
     */
    fun request(token: String, accountId: String, msgKey: String, contactKey: String, contactTitle: String, done: (String, String?) -> Unit) {
        // The chat is described by a nested chatRef object holding the contact key and title.
        val body = JSONObject()
            .put("accountId", accountId)
            .put("msgKey", msgKey)
            .put("chatRef", JSONObject().put("contactKey", contactKey).put("contactTitle", contactTitle))
        // A JSON body is used even when ok is false. For example, ok false with an empty object
        // gives ("failed", err). ok true with {"status":"done"} gives "done", with err as the
        // message.
        ApiClient.postJson("/rt/app/image/request", body, token) { ok, json, err ->
            if (json != null) done(
                json.optString("status", if (ok) "pending" else "failed"),
                json.optString("message").ifEmpty { err },
            )
            else done("failed", err)
        }
    }

    /**
     * 轮询状态：done(status, error, queuePosition, received, total)；缺失的排队位置与进度为 -1，
     * 请求失败时 status 为 unreachable。
     */
    fun status(token: String, accountId: String, msgKey: String, done: (String, String?, Int, Long, Long) -> Unit) {
        // Both values are encoded, so characters such as & or = cannot break the query.
        val p = "?accountId=" + URLEncoder.encode(accountId, "UTF-8") + "&msgKey=" + URLEncoder.encode(msgKey, "UTF-8")
        ApiClient.getJson("/rt/app/image/status$p", token) { ok, json, err ->
            if (ok && json != null) {
                val progress = json.optJSONObject("progress")
                // A missing status becomes "none", and an empty error becomes null. A missing
                // progress object, or a missing field inside it, gives -1.
                done(
                    json.optString("status", "none"),
                    json.optString("error").ifEmpty { null },
                    json.optInt("queuePosition", -1),
                    progress?.optLong("received", -1L) ?: -1L,
                    progress?.optLong("total", -1L) ?: -1L,
                )
            } else done("unreachable", err, -1, -1L, -1L)
        }
    }

    /** 高清原图直链 URL */
    fun hdUrl(accountId: String, msgKey: String): String =
        ApiClient.BASE_URL + "/rt/app/image-hd?accountId=" + URLEncoder.encode(accountId, "UTF-8") +
            "&msgKey=" + URLEncoder.encode(msgKey, "UTF-8")
}
