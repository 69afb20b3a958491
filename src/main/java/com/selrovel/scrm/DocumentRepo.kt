package com.selrovel.scrm

import java.io.UnsupportedEncodingException
import org.json.JSONObject

/**
 * On-demand fetch of a document attachment: request it, poll its status,
 * then download it from [fileUrl].
 */
object DocumentRepo {

    /**
     * POST /rt/app/document/request.
     * `done(status, errorMessage, fileName)`; the error message falls back to the
     * transport error when the response carries none.
     */
    fun request(token: String, accountId: String, msgKey: String, contactKey: String,
                contactTitle: String,
                done: (status: String, errorMessage: String?, fileName: String) -> Unit) {
        val payload = JSONObject()
            .put("accountId", accountId)
            .put("msgKey", msgKey)
            .put("chatRef", JSONObject().put("contactKey", contactKey).put("contactTitle", contactTitle))
        ApiClient.postJson("/rt/app/document/request", payload, token) { ok, json, err ->
            if (json != null) {
                // When a body is present, the status defaults from the HTTP outcome ("pending" or
                // "failed"). An empty message falls back to the transport error.
                done(json.optString("status", if (ok) "pending" else "failed"),
                    json.optString("message").ifEmpty { err }, json.optString("fileName", ""))
            } else done("failed", err, "")
        }
    }

    /**
     * GET /rt/app/document/status?accountId&msgKey.
     * done(status, errorMessage, queuePosition, fileName, received, total) —
     * `received`/`total` are -1 when no byte progress is reported.
     */
    fun status(token: String, accountId: String, msgKey: String,
               done: (status: String, errorMessage: String?, queuePosition: Int, fileName: String,
                      received: Long, total: Long) -> Unit) {
        // Query values are URL-encoded so that '&' or '=' in an id cannot split the parameters.
        // For example, "a&b" is sent as "a%26b".
        ApiClient.getJson(
            "/rt/app/document/status?accountId=${java.net.URLEncoder.encode(accountId, "UTF-8")}" +
                "&msgKey=${java.net.URLEncoder.encode(msgKey, "UTF-8")}", token,
        ) { ok, json, err ->
            if (!ok || json == null) {
                // "unreachable" covers both transport failure and a missing body. It is kept apart
                // from a server-reported status, and every number is -1.
                done("unreachable", err, -1, "", -1, -1)
            } else json.optJSONObject("progress").let { prog ->
                done(json.optString("status", "none"), json.optString("error").ifEmpty { null },
                    json.optInt("queuePosition", -1), json.optString("fileName", ""),
                    prog?.optLong("received", -1) ?: -1,
                    prog?.optLong("total", -1) ?: -1)
            }
        }
    }

    /** Where to fetch the finished document from. */
    @Throws(UnsupportedEncodingException::class)
    fun fileUrl(accountId: String, msgKey: String): String =
        ApiClient.BASE_URL + "/rt/app/document/file" +
            "?accountId=${java.net.URLEncoder.encode(accountId, "UTF-8")}" +
            "&msgKey=${java.net.URLEncoder.encode(msgKey, "UTF-8")}"
}
