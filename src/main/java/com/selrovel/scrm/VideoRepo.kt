/*
 * Wraps three cloud endpoints for video messages: request starts a retrieval, status polls its
 * progress, and streamUrl builds the playback address from the same accountId and msgKey pair.
 * Query values are URL-encoded as UTF-8. The callbacks receive plain strings and numbers, with
 * fallback values in place of missing fields or missing replies.
 */
package com.selrovel.scrm

import java.io.UnsupportedEncodingException

/** 视频消息取回的云端客户端：请求取回 / 查询进度 / 播放流地址。 */
object VideoRepo {
    /**
     * When JSON comes back, its status wins, defaulting to pending or failed by HTTP outcome; an
     * empty message is replaced by the transport error, and a reply without a body reports failed.
     */
    fun request(token: String, accountId: String, msgKey: String, contactKey: String, contactTitle: String, done: (String, String?) -> Unit) {
        val body = org.json.JSONObject().put("accountId", accountId).put("msgKey", msgKey)
            .put("chatRef", org.json.JSONObject().put("contactKey", contactKey).put("contactTitle", contactTitle))
        ApiClient.postJson("/rt/app/video/request", body, token) { ok, json, err ->
            if (json != null) done(json.optString("status", if (ok) "pending" else "failed"), json.optString("message").ifEmpty { err })
            else done("failed", err)
        }
    }

    /** 查询进度；queuePosition 缺省为 -1；received/total 为字节数，缺省为 -1。 */
    fun status(token: String, accountId: String, msgKey: String, done: (status: String, error: String?, queue: Int, received: Long, total: Long) -> Unit) {
        val path = "/rt/app/video/status?accountId=" + java.net.URLEncoder.encode(accountId, "UTF-8") +
            "&msgKey=" + java.net.URLEncoder.encode(msgKey, "UTF-8")
        // A failed call or a missing body reports unreachable with every number at -1, which is
        // distinct from the server default of none.
        ApiClient.getJson(path, token) { ok, json, err ->
            if (ok && json != null) {
                val p = json.optJSONObject("progress")
                done(json.optString("status", "none"), json.optString("error").ifEmpty { null }, json.optInt("queuePosition", -1),
                    p?.optLong("received", -1L) ?: -1L, p?.optLong("total", -1L) ?: -1L)
            } else done("unreachable", err, -1, -1L, -1L)
        }
    }

    /**
     * Returns an absolute URL that carries no token, unlike the other two calls.
     */
    @Throws(UnsupportedEncodingException::class)
    fun streamUrl(accountId: String, msgKey: String): String =
        ApiClient.BASE_URL + "/rt/app/video?accountId=" + java.net.URLEncoder.encode(accountId, "UTF-8") +
            "&msgKey=" + java.net.URLEncoder.encode(msgKey, "UTF-8")
}
