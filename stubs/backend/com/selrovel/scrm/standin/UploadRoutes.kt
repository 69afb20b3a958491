package com.selrovel.scrm.standin

import java.time.Instant
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * 替身后端：发图片 / 视频（multipart 上传）与素材库（清单、缩略图、发送选中的素材）。
 *
 * 上传收下文件即存进 [StandInBackend.files]（键 "accountId|msgKey"，视频首帧另存为封面 "accountId|msgKey|cover"），
 * 回 ok，再像 send_message 一样推 task.result 与 message.inbound。
 * 素材库的条目在 [StandInBackend.quickMedia]，组在 [StandInBackend.quickMediaGroups]，文件在 files["qm|<id>"]
 * （缩略图 files["qm|<id>|thumb"]，图片没有时用原图）。
 */
internal fun StandInBackend.installUploads() {
    route("POST", "/rt/app/upload/image") { c -> upload(c, video = false) }
    route("POST", "/rt/app/upload/video") { c -> upload(c, video = true) }

    route("GET", "/rt/app/quick-media") { c ->
        val acc = c.query("accountId")
        val account = synchronized(accounts) { accounts.firstOrNull { it.accountId == acc } }
            ?: return@route json(200, fail("账号不存在"))
        val kinds = JSONObject()
        for (k in listOf("image", "video", "file")) {
            val groups = JSONArray()
            synchronized(quickMediaGroups) { quickMediaGroups.filter { it.optString("kind") == k } }
                .forEach { groups.put(JSONObject(it.toString()).apply { remove("kind") }) }
            val items = JSONArray()
            synchronized(quickMedia) { quickMedia.filter { kindOfItem(it.optString("id")) == k } }.forEach {
                val id = it.optString("id")
                val thumb = files["qm|$id|thumb"] != null || (k == "image" && files["qm|$id"] != null)
                items.put(JSONObject(it.toString()).put("size", files["qm|$id"]?.size ?: 0)
                    .put("thumbUrl", if (thumb) "/rt/app/quick-media/thumb?id=$id" else JSONObject.NULL))
            }
            kinds.put(k, JSONObject().put("groups", groups).put("items", items))
        }
        json(200, ok().put("hostId", "host-$acc").put("hostOnline", account.hostOnline).put("supported", true)
            .put("kinds", kinds))
    }

    route("GET", "/rt/app/quick-media/thumb") { c ->
        val id = c.query("id")
        val bytes = files["qm|$id|thumb"] ?: files["qm|$id"]?.takeIf { kindOfItem(id) == "image" }
            ?: return@route json(404, fail("没有缩略图"))
        MockResponse().setResponseCode(200).setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(bytes))
    }

    // 发素材：按条目的前缀发成图片 / 视频 / 文件；电脑端离线或条目不存在则失败；同一 taskId 重投只回结果
    tasks["send_quick_media"] = { d, reply ->
        val taskId = d.optString("taskId")
        val acc = d.optString("accountId")
        val key = d.optJSONObject("target")?.optJSONObject("chatRef")?.optString("contactKey").orEmpty()
        val id = d.optString("itemId")
        val item = synchronized(quickMedia) { quickMedia.firstOrNull { it.optString("id") == id } }
        val hostOnline = synchronized(accounts) { accounts.firstOrNull { it.accountId == acc }?.hostOnline == true }
        val done = messagesOf(acc, key).firstOrNull { it.optString("taskId") == taskId }
        val error = when {
            done != null -> ""
            chat(acc, key) == null -> "会话不存在"
            item == null -> "素材不存在"
            !hostOnline -> "电脑端离线"
            else -> ""
        }
        if (error.isNotEmpty()) {
            reply("task.result", JSONObject().put("taskId", taskId).put("status", "failed").put("error", error))
        } else {
            val kind = kindOfItem(id)
            val name = item!!.optString("fileName")
            val bytes = files["qm|$id"] ?: ByteArray(0)
            val row = done ?: JSONObject().put("mediaType", if (kind == "file") "document" else kind).put("size", bytes.size)
                .put("text", when (kind) { "image" -> "[图片]"; "video" -> "[视频]"; else -> "[文件] $name" }).apply {
                    if (kind == "file") put("fileName", name)
                    if (!item.isNull("durationSec")) put("duration", item.optInt("durationSec"))
                }
            sent(acc, key, taskId, row, bytes, files["qm|$id|thumb"], done == null)
        }
    }
}

/** 素材条目 id 的前缀：qi_ = 图片，qv_ = 视频，其余 = 文件（与 App 的 QuickMediaRepo 一致）。 */
private fun kindOfItem(id: String) = when {
    id.startsWith("qi_") -> "image"
    id.startsWith("qv_") -> "video"
    else -> "file"
}

/** 上传：字段 taskId / accountId / contactKey / contactTitle，文件 part "file"（视频另有 "poster"）。 */
private fun StandInBackend.upload(c: StandInBackend.Call, video: Boolean): MockResponse {
    val boundary = c.req.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"').orEmpty()
    if (boundary.isEmpty()) return json(400, fail("不是 multipart"))
    val fields = HashMap<String, String>()
    val parts = HashMap<String, ByteArray>()
    MultipartReader(c.req.body.clone(), boundary).use { r ->
        while (true) {
            val p = r.nextPart() ?: break
            val name = p.headers["Content-Disposition"]?.substringAfter("name=\"")?.substringBefore('"').orEmpty()
            val bytes = p.body.readByteArray()
            if (name == "file" || name == "poster") parts[name] = bytes else fields[name] = String(bytes)
        }
    }
    val acc = fields["accountId"].orEmpty()
    val key = fields["contactKey"].orEmpty()
    val taskId = fields["taskId"].orEmpty()
    val file = parts["file"]
    val chat = chat(acc, key)
    when {
        taskId.isEmpty() || file == null || file.isEmpty() -> return json(400, fail("缺少 taskId 或文件"))
        chat == null -> return json(200, fail("会话不存在"))
        chat.canCompose == false -> return json(200, fail(chat.composeText ?: "当前无法发送消息"))
    }
    val done = messagesOf(acc, key).firstOrNull { it.optString("taskId") == taskId }
    val row = done ?: JSONObject().put("mediaType", if (video) "video" else "image").put("size", file!!.size)
        .put("text", if (video) "[视频]" else "[图片]")
    val msgKey = sent(acc, key, taskId, row, file!!, parts["poster"], done == null)
    return json(200, ok().put("msgKey", msgKey))
}

/** 存成出站行与文件，回 task.result（给所有连接：别的设备不认得这个 taskId 就忽略），新行再推 message.inbound。 */
private fun StandInBackend.sent(acc: String, key: String, taskId: String, row: JSONObject, bytes: ByteArray,
                                poster: ByteArray?, fresh: Boolean): String {
    if (fresh) {
        addMessage(acc, key, row.put("direction", "out").put("status", "sent").put("taskId", taskId).put("at", Instant.now().toString()))
        files["$acc|${row.optString("msgKey")}"] = bytes
        if (poster != null) files["$acc|${row.optString("msgKey")}|cover"] = poster
    }
    push("task.result", JSONObject().put("taskId", taskId).put("status", "done").put("msgKey", row.optString("msgKey"))
        .put("sentText", row.optString("text")).put("sourceText", "").put("at", row.optString("at")))
    if (fresh) {
        val chat = chat(acc, key)
        val sns = synchronized(accounts) { accounts.firstOrNull { it.accountId == acc }?.sns ?: "" }
        push("message.inbound", JSONObject(row.toString()).put("sns", sns).put("isGroup", chat?.isGroup == true)
            .put("chatRef", JSONObject().put("contactKey", key).put("contactTitle", chat?.title ?: "")))
    }
    return row.optString("msgKey")
}
