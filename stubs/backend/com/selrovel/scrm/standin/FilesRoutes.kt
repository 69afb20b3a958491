/*
 * Simulates the PC fetching a document by counting status polls in docPolls. A request sets the
 * count to 0; the first poll makes it 1 and reports "fetching" with half the bytes (5 of 11 for an
 * 11-byte file); the second makes it 2 and reports "ready". A poll with no request before it
 * reports "none". docPolls is a top-level map, so its counts outlive any one StandInBackend.
 * send_file and send_voice share one path that answers a repeated taskId with the stored row and
 * pushes nothing again. Downloads read only the start of a "bytes=N-" Range and send everything
 * after it.
 */
package com.selrovel.scrm.standin

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject

/**
 * 替身后端：文件与语音——上传（multipart）、send_file / send_voice、文档的请求 / 进度 / 下载（Range）、
 * 语音下载与转写。
 *
 * 上传的内容按 "upload|<fileId>" 存进 [StandInBackend.files]，发出后的消息按 "accountId|msgKey"。
 * 转写不是语音识别：把上传的字节按 UTF-8 读成文字；译文照草稿翻译的样子标上 "[zh] "。
 */
internal fun StandInBackend.installFiles() {
    route("POST", "/rt/app/upload/file") { c -> upload(c) }
    route("POST", "/rt/app/upload/voice") { c -> upload(c) }
    tasks["send_file"] = { d, reply ->
        sendUpload(d, reply) { row, bytes ->
            val name = d.optString("fileName").ifEmpty { "file" }
            row.put("mediaType", "document").put("fileName", name).put("size", bytes.size.toLong()).put("text", "[文件] $name")
        }
    }
    tasks["send_voice"] = { d, reply ->
        sendUpload(d, reply) { row, _ -> row.put("mediaType", "audio").put("duration", d.optInt("duration")).put("text", "[语音]") }
    }

    // 文档：请求后电脑端从手机取文件，第一次查进度时取到一半，再查即就绪
    route("POST", "/rt/app/document/request") { c ->
        val acc = c.body.optString("accountId")
        val msgKey = c.body.optString("msgKey")
        val key = c.body.optJSONObject("chatRef")?.optString("contactKey").orEmpty()
        val row = messagesOf(acc, key).firstOrNull { it.optString("msgKey") == msgKey && it.optString("mediaType") == "document" }
            ?: return@route json(200, fail("消息不存在").put("status", "failed"))
        if (files["$acc|$msgKey"] == null) return@route json(200, fail("手机上已找不到这个文件").put("status", "failed"))
        docPolls["$acc|$msgKey"] = 0
        json(200, ok().put("status", "pending").put("fileName", row.optString("fileName")))
    }
    route("GET", "/rt/app/document/status") { c ->
        val id = c.query("accountId") + "|" + c.query("msgKey")
        val bytes = files[id]
        val polls = docPolls.computeIfPresent(id) { _, n -> n + 1 }
        if (bytes == null || polls == null) return@route json(200, ok().put("status", "none"))
        val name = synchronized(messages) { messages.firstOrNull { it.optString("accountId") + "|" + it.optString("msgKey") == id } }
            ?.optString("fileName").orEmpty()
        val o = ok().put("fileName", name)
        if (polls >= 2) json(200, o.put("status", "ready"))
        else json(200, o.put("status", "fetching").put("progress", JSONObject().put("received", bytes.size / 2).put("total", bytes.size)))
    }
    route("GET", "/rt/app/document/file") { c -> bytesOf(c, files[c.query("accountId") + "|" + c.query("msgKey")]) }
    route("GET", "/rt/app/voice") { c -> bytesOf(c, files[c.query("accountId") + "|" + c.query("msgKey")]) }

    route("POST", "/rt/app/voice/transcribe") { c ->
        val acc = c.body.optString("accountId")
        val msgKey = c.body.optString("msgKey")
        val bytes = files["$acc|$msgKey"] ?: return@route json(200, fail("语音不存在"))
        val text = String(bytes, Charsets.UTF_8).trim()
        if (text.isEmpty()) return@route json(200, fail("没有听出内容"))
        json(200, ok().put("text", text).put("translated", "[zh] $text"))
    }
}

/** 文档请求后查进度的次数，按 "accountId|msgKey"。 */
private val docPolls = ConcurrentHashMap<String, Int>()

/** multipart 上传：存下 file 段，回 {ok, fileId, size}。 */
private fun StandInBackend.upload(c: StandInBackend.Call): MockResponse {
    val boundary = c.req.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
        ?: return json(400, fail("不是 multipart"))
    var bytes: ByteArray? = null
    MultipartReader(c.req.body.clone(), boundary).use { r ->
        while (true) {
            val part = r.nextPart() ?: break
            val bs = part.body.readByteArray()
            if (part.headers["Content-Disposition"].orEmpty().contains("name=\"file\"")) bytes = bs
        }
    }
    val b = bytes ?: return json(200, fail("没有文件"))
    val id = UUID.randomUUID().toString()
    files["upload|$id"] = b
    return json(200, ok().put("fileId", id).put("size", b.size))
}

/** send_file / send_voice：按 fileId 取上传的内容存成出站消息，回 task.result 再推 message.inbound；同一 taskId 只发一次。 */
private fun StandInBackend.sendUpload(d: JSONObject, reply: (String, JSONObject) -> Unit, fill: (JSONObject, ByteArray) -> Unit) {
    val taskId = d.optString("taskId")
    val acc = d.optString("accountId")
    val key = d.optJSONObject("target")?.optJSONObject("chatRef")?.optString("contactKey").orEmpty()
    val chat = chat(acc, key)
    val bytes = files["upload|" + d.optString("fileId")]
    val done = messagesOf(acc, key).firstOrNull { it.optString("taskId") == taskId }
    val error = when {
        done != null -> ""
        chat == null -> "会话不存在"
        chat.canCompose == false -> chat.composeText ?: "当前无法发送消息"
        bytes == null -> "文件未上传"
        else -> ""
    }
    if (error.isNotEmpty()) {
        reply("task.result", JSONObject().put("taskId", taskId).put("status", "failed").put("error", error))
        return
    }
    val row = done ?: addMessage(acc, key, JSONObject().put("direction", "out").put("status", "sent")
        .put("taskId", taskId).put("at", Instant.now().toString()).also { fill(it, bytes!!) })
    if (done == null) files["$acc|" + row.optString("msgKey")] = bytes!!
    reply("task.result", JSONObject().put("taskId", taskId).put("status", "done").put("msgKey", row.optString("msgKey"))
        .put("sentText", row.optString("text")).put("at", row.optString("at")))
    if (done == null) {
        val sns = synchronized(accounts) { accounts.firstOrNull { it.accountId == acc }?.sns ?: "" }
        push("message.inbound", JSONObject(row.toString()).put("sns", sns).put("isGroup", chat?.isGroup == true)
            .put("chatRef", JSONObject().put("contactKey", key).put("contactTitle", chat?.title ?: "")))
    }
}

/** 文件字节：Range "bytes=N-" 回 206 + Content-Range，N 越界 416，没有 404。 */
private fun StandInBackend.bytesOf(c: StandInBackend.Call, bytes: ByteArray?): MockResponse {
    if (bytes == null) return json(404, fail("文件不存在"))
    val from = c.req.getHeader("Range")?.removePrefix("bytes=")?.substringBefore("-")?.toLongOrNull() ?: 0L
    if (from >= bytes.size && from > 0) return MockResponse().setResponseCode(416)
    val r = MockResponse().setHeader("Content-Type", "application/octet-stream")
        .setBody(Buffer().write(bytes, from.toInt(), bytes.size - from.toInt()))
    return if (from == 0L) r.setResponseCode(200)
    else r.setResponseCode(206).setHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
}
