/*
 * Wraps the backend's HTTP API in one singleton: each call builds an OkHttp request against
 * BASE_URL, adds a Bearer header when a token is given, and ends in enqueueWithStatus, which
 * passes it to HttpExchange.send and turns the outcome into an ok/status/json/error callback. A
 * call succeeds only when the body parses as JSON with ok=true. Any other body is logged and
 * checked for an auth rejection, and a network-level failure reports status 0. Typed helpers for
 * tone, language, customer profile, login and logout sit on the JSON verbs, while uploads build
 * multipart bodies, some on derived clients with longer timeouts.
 */
package com.selrovel.scrm

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.source
import org.json.JSONObject

object ApiClient {
    // 系统属性 scrm.baseUrl 可把后端指到本机（测试与启动用）
    val BASE_URL: String get() = System.getProperty("scrm.baseUrl") ?: "https://api.backend.example"

    /**
     * When ok is true, error is null. When ok is false, json may still hold the server's body, and
     * error carries the server message or a fallback text.
     */
    fun interface JsonCallback {
        fun onResult(ok: Boolean, json: JSONObject?, error: String?)
    }

    /**
     * Shared media type for every JSON body that postJson, putJson and postJsonWithStatus send.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    // 常规请求共用的客户端
    val http: OkHttpClient = HttpExchange.newClient()

    // WebSocket 专用：每 30 秒发一个 ping 帧探活
    val wsHttp: OkHttpClient = http.newBuilder()
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    // 语音转文字：读超时放宽到 120 秒
    val transcribeHttp: OkHttpClient = http.newBuilder()
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    // 图片识别：读超时放宽到 70 秒
    val imageOcrHttp: OkHttpClient = http.newBuilder()
        .readTimeout(70, TimeUnit.SECONDS)
        .build()

    // 服务端明确的鉴权拒绝（401 或业务码 RT_APP_UNAUTHORIZED）时回调，参数为服务端给的 message（可能为空）
    @Volatile
    var onUnauthorized: ((message: String?) -> Unit)? = null

    // 非 2xx 的失败进黑匣子；鉴权被拒时通知 onUnauthorized
    internal fun checkUnauthorized(status: Int, path: String, json: JSONObject?) {
        // Logged only when the status is outside 2xx, so a 200 whose body has ok=false never
        // reaches the black box.
        if (status !in 200..299) {
            BlackBox.log("api.fail", "path=$path status=$status msg=${json?.optString("message").orEmpty().take(60)}")
        }
        // Either condition fires the hook, so a 200 carrying code RT_APP_UNAUTHORIZED also
        // notifies. An empty message is passed as null.
        if (status == 401 || json?.optString("code") == "RT_APP_UNAUTHORIZED") {
            onUnauthorized?.invoke(json?.optString("message")?.takeIf { it.isNotEmpty() })
        }
    }

    /**
     * A null or empty token sends no Authorization header; login relies on this. The path is
     * appended to BASE_URL as is, so it must start with "/" and carry any query already encoded.
     */
    fun postJson(path: String, body: JSONObject, token: String?, callback: JsonCallback) {
        val b = Request.Builder()
            .url("$BASE_URL$path")
            .post(body.toString().toRequestBody(JSON))
        if (!token.isNullOrEmpty()) b.header("Authorization", "Bearer $token")
        enqueue(b.build(), callback)
    }

    fun getJson(path: String, token: String?, callback: JsonCallback) {
        val b = Request.Builder()
            .url("$BASE_URL$path")
            .get()
        if (!token.isNullOrEmpty()) b.header("Authorization", "Bearer $token")
        enqueue(b.build(), callback)
    }

    fun putJson(path: String, body: JSONObject, token: String?, callback: JsonCallback) {
        val b = Request.Builder()
            .url("$BASE_URL$path")
            .put(body.toString().toRequestBody(JSON))
        if (!token.isNullOrEmpty()) b.header("Authorization", "Bearer $token")
        enqueue(b.build(), callback)
    }

    // --- 翻译语气 / 默认翻译语言 ---

    fun getTranslateTone(token: String, done: (ok: Boolean, tone: String, updatedAt: Long) -> Unit) {
        // A failed request still reaches done with the "standard" default, so callers must check
        // ok before trusting the tone.
        getJson("/rt/app/translate-tone", token) { ok, json, _ ->
            // cleanString reads a JSON null (no tone chosen yet) as "", so the default applies.
            val tone = json?.cleanString("tone").orEmpty()
            // updatedAt is read as an ISO-8601 instant. If it is missing or fails to parse, the
            // result is 0.
            val updated = json?.optString("updatedAt").orEmpty()
                .takeIf { it.isNotEmpty() }?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrDefault(0L) } ?: 0L
            done(ok, tone.ifEmpty { "standard" }, updated)
        }
    }

    fun putTranslateTone(token: String, tone: String, done: (ok: Boolean) -> Unit) {
        putJson("/rt/app/translate-tone", JSONObject().put("tone", tone), token) { ok, _, _ -> done(ok) }
    }

    fun getTranslateDefaultLang(token: String, done: (ok: Boolean, lang: String?, updatedAt: Long) -> Unit) {
        getJson("/rt/app/translate-default-lang", token) { ok, json, _ ->
            if (ok && json != null) {
                // isNull is true both for a JSON null and for a missing key, so either one yields
                // null, meaning no default is set. It is not an empty string.
                val raw = if (json.isNull("lang")) null else json.optString("lang")
                // optString on a JSON null gives the text "null", which is filtered out here so
                // that it is not parsed as a time.
                val updated = json.optString("updatedAt").takeIf { it.isNotEmpty() && it != "null" }
                    ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrDefault(0L) } ?: 0L
                done(true, raw, updated)
            } else done(false, null, 0L)
        }
    }

    // lang = 目标语言代码
    fun putTranslateDefaultLang(token: String, lang: String, done: (ok: Boolean) -> Unit) {
        putJson("/rt/app/translate-default-lang", JSONObject().put("lang", lang), token) { ok, _, _ -> done(ok) }
    }

    // 记住"这个对话想译成什么语言"
    fun putChatTranslateLang(token: String, accountId: String, contactKey: String, lang: String, done: (ok: Boolean) -> Unit) {
        putJson("/rt/app/chat-translate-lang",
            JSONObject().put("accountId", accountId).put("contactKey", contactKey).put("lang", lang),
            token) { ok, _, _ -> done(ok) }
    }

    // --- 客户资料 ---
    // profile 为 null 表示服务端没有返回资料
    fun getCustomerProfile(token: String, accountId: String, contactKey: String,
                           done: (ok: Boolean, profile: JSONObject?, code: String, raw: JSONObject?) -> Unit) {
        // Both values are form-encoded, so a space becomes "+" and "&" or "=" cannot break the
        // query.
        val q = "?accountId=${URLEncoder.encode(accountId, "UTF-8")}&contactKey=${URLEncoder.encode(contactKey, "UTF-8")}"
        getJson("/rt/app/customer-profile$q", token) { ok, json, _ ->
            done(ok, if (json != null && !json.isNull("profile")) json.optJSONObject("profile") else null, json?.optString("code").orEmpty(), json)
        }
    }

    // 把 fields 连同 accountId / contactKey 一起提交
    fun putCustomerProfile(token: String, accountId: String, contactKey: String, fields: JSONObject,
                           done: (ok: Boolean, profile: JSONObject?, code: String, raw: JSONObject?) -> Unit) {
        // Round-tripping through toString copies fields, so the caller's object is not mutated.
        // accountId and contactKey overwrite any same-named keys in fields.
        val body = JSONObject(fields.toString()).put("accountId", accountId).put("contactKey", contactKey)
        putJson("/rt/app/customer-profile", body, token) { ok, json, _ ->
            done(ok, if (json != null && !json.isNull("profile")) json.optJSONObject("profile") else null, json?.optString("code").orEmpty(), json)
        }
    }

    // 图片上传：按 image/jpeg 走 postFile
    fun postImage(path: String, token: String, fields: Map<String, String>, jpeg: ByteArray,
                  callback: JsonCallback) {
        // The part is always named image.jpg with type image/jpeg, whatever the bytes actually
        // hold.
        postFile(path, token, fields, jpeg, "image/jpeg", "image.jpg", callback)
    }

    // 视频上传：文件边读边传，不整份读进内存；mime 无法解析时按 video/mp4
    fun postVideo(path: String, token: String, fields: Map<String, String>, video: File,
                  mime: String, posterJpeg: ByteArray?, callback: JsonCallback) {
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (k, v) -> mp.addFormDataPart(k, v) }
        // The file part is named video.mp4 even when mime names a different container.
        mp.addFormDataPart("file", "video.mp4",
            video.asRequestBody(mime.toMediaTypeOrNull() ?: "video/mp4".toMediaType()))  // 文件原样上传不进内存
        // The poster is an optional part. A null or zero-length array adds nothing.
        posterJpeg?.takeIf { it.isNotEmpty() }?.let {
            mp.addFormDataPart("poster", "poster.jpg", it.toRequestBody("image/jpeg".toMediaType()))
        }
        // 视频大文件最耗时：给较长的读写超时
        val videoHttp = http.newBuilder()
            .writeTimeout(300, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()
        // A fresh client with 300-second timeouts is derived on each call. The HTTP status is
        // dropped before reaching the JsonCallback.
        enqueueWithStatus(
            Request.Builder().url("$BASE_URL$path").post(mp.build())
                .header("Authorization", "Bearer $token").build(),
            videoHttp,
        ) { ok, status, json, error -> callback.onResult(ok, json, error) }
    }

    // 从 Uri 流式上传文件；读不到文件时把该提示直接交给调用方
    fun postFileStream(path: String, token: String, fields: Map<String, String>, ctx: Context,
                  uri: Uri, mime: String, fileName: String, size: Long,
                  callback: JsonCallback) {
        // The body length reported is the caller's size, so it should equal the stream's byte
        // count. writeTo opens the Uri again on every call, so a rewrite reads from the start.
        val body = object : RequestBody() {
            override fun contentType() =
                (mime.toMediaTypeOrNull() ?: "application/octet-stream".toMediaType())
            override fun contentLength() = size
            override fun writeTo(sink: BufferedSink) {
                val input = ctx.contentResolver.openInputStream(uri)
                    ?: throw IOException("读不到这个文件（可能已被删除或没有访问权限）")
                input.use { sink.writeAll(input.source()) }
            }
        }
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (k, v) -> mp.addFormDataPart(k, v) }
        mp.addFormDataPart("file", fileName, body)
        // 大文件：读写超时放宽到 600 秒
        val h = http.newBuilder()
            .writeTimeout(600, TimeUnit.SECONDS)
            .readTimeout(600, TimeUnit.SECONDS).build()
        // Each call derives its own client with 600-second timeouts, since the stream may be
        // large.
        enqueueWithStatus(Request.Builder().url("$BASE_URL$path").post(mp.build())
            .header("Authorization", "Bearer $token").build(), h,
            failText = { e ->
                val msg = e.message
                when {
                    msg?.contains("读不到") == true -> msg
                    else -> NET_FAIL
                }
            }) { ok, _, json, error -> callback.onResult(ok, json, error) }
    }

    // multipart 上传内存中的文件
    fun postFile(path: String, token: String, fields: Map<String, String>,
                 bytes: ByteArray, mime: String, fileName: String,
                 callback: JsonCallback) {
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (k, v) -> mp.addFormDataPart(k, v) }
        // Unlike the upload paths above, mime has no fallback: toMediaType throws
        // IllegalArgumentException on a malformed type.
        mp.addFormDataPart("file", fileName, bytes.toRequestBody(mime.toMediaType()))
        enqueueWithStatus(Request.Builder().url("$BASE_URL$path").post(mp.build())
            .header("Authorization", "Bearer $token").build(), http) { ok, _, json, error ->
            callback.onResult(ok, json, error)
        }
    }

    // 同 postJson 但回调带 HTTP 状态码；client 默认 http
    fun postJsonWithStatus(path: String, body: JSONObject, token: String?,
                           client: OkHttpClient = http,
                           callback: (ok: Boolean, code: Int, json: JSONObject?, error: String?) -> Unit) {
        // Passing client lets a caller use one of the longer-timeout clients above.
        val b = Request.Builder().url("$BASE_URL$path").post(body.toString().toRequestBody(JSON))
        if (!token.isNullOrEmpty()) b.header("Authorization", "Bearer $token")
        enqueueWithStatus(b.build(), client, callback = callback)
    }

    /**
     * Always uses the default http client and drops the status code.
     */
    private fun enqueue(request: Request, callback: JsonCallback) =
        enqueueWithStatus(request, http) { ok, _, json, error -> callback.onResult(ok, json, error) }

    // 网络失败时给用户看的默认提示
    private const val NET_FAIL = "网络连接失败，请检查手机网络后重试"

    // error=null 表示成功；网络层失败时 code=0。响应体里 ok=true 才算成功，否则带服务端 message 或通用提示
    private fun enqueueWithStatus(request: Request, client: OkHttpClient,
                                  failText: (IOException) -> String = { NET_FAIL },
                                  callback: (Boolean, Int, JSONObject?, String?) -> Unit) {
        // encodedPath excludes the query, so logs name the endpoint but not query values such as
        // accountId or contactKey.
        val path = request.url.encodedPath
        HttpExchange.send(client, request) { outcome ->
            when (outcome) {
                is HttpExchange.Outcome.Failed -> {
                    // 网络层失败：记进黑匣子（标为错误），再把 failText 给出的提示交给调用方
                    BlackBox.log("api.net-fail", "path=$path err=${if (outcome.afterHeaders) "body:" else ""}${outcome.error.message.orEmpty().take(80)}", true)
                    // Status 0 is how callers tell a network failure from any HTTP reply.
                    callback(false, 0, null, failText(outcome.error))
                }
                is HttpExchange.Outcome.Body -> {
                    // A body that is not JSON gives null here, which leads to the fallback
                    // "服务异常(status)" message.
                    val json = runCatching { JSONObject(outcome.text) }.getOrNull()
                    // Success depends only on the body's ok flag. A 200 with ok=false fails, and
                    // any status with ok=true succeeds.
                    if (json?.optBoolean("ok", false) == true) {
                        callback(true, outcome.status, json, null)
                    } else {
                        // Runs only on the failure path, so a successful body never triggers
                        // onUnauthorized.
                        checkUnauthorized(outcome.status, path, json)
                        val msg = json?.optString("message")?.takeIf { it.isNotEmpty() }
                            ?: "服务异常(${outcome.status})，请稍后重试"
                        callback(false, outcome.status, json, msg)
                    }
                }
            }
        }
    }

    /**
     * Sent without a token. The capability object from Sns.capsBody travels with the credentials.
     */
    fun login(company: String, username: String, password: String, callback: JsonCallback) {
        postJson("/rt/app/login",
            JSONObject().put("company", company).put("username", username).put("password", password).put("caps", Sns.capsBody()),
            null, callback,
        )
    }

    /**
     * Posts an empty JSON object; only the token identifies the caller.
     */
    fun syncAccounts(token: String, callback: JsonCallback) {
        postJson("/rt/app/accounts/sync", JSONObject(), token, callback)
    }

    fun logout(token: String, callback: JsonCallback) {
        // Logged before the request goes out, so it is recorded whether or not logout succeeds.
        BlackBox.log("app.logout")
        postJson("/rt/app/logout", JSONObject(), token, callback)
    }
}
