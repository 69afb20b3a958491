package com.selrovel.scrm.standin

// Part of the stand-in backend (StandInBackend) for tests and the start; not the real server.

import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** Text the stand-in "recognises" in a picture, by "accountId|msgKey"; one block per line. */
val pictureTexts = ConcurrentHashMap<String, String>()

/** One fetch of a message's original from the PC: queued per kind, the head moves on each status poll. */
private class Fetch(val total: Long) {
    @Volatile var received = 0L
    val ready get() = received >= total
}

private val fetches = ConcurrentHashMap<String, Fetch>()
private val queues = mapOf("image" to mutableListOf<String>(), "video" to mutableListOf())

/**
 * Media of the chats' messages from [StandInBackend.files]: "acc|msgKey" is the bubble picture (or
 * the video itself), "acc|msgKey|hd" a picture's original (else the bubble one), "acc|msgKey|cover"
 * a video's cover. Originals must be fetched (request → status polls) before they download.
 */
internal fun StandInBackend.installMedia() {
    fun row(acc: String, key: String) = synchronized(messages) {
        messages.firstOrNull { it.optString("accountId") == acc && it.optString("msgKey") == key }
    }
    fun hostOnline(acc: String) = synchronized(accounts) { accounts.firstOrNull { it.accountId == acc }?.hostOnline == true }
    fun original(kind: String, acc: String, key: String) =
        if (kind == "image") files["$acc|$key|hd"] ?: files["$acc|$key"] else files["$acc|$key"]

    route("GET", "/rt/app/media") { c ->
        val acc = c.query("accountId"); val key = c.query("msgKey")
        val r = row(acc, key) ?: return@route MockResponse().setResponseCode(404)
        val video = r.optString("mediaType") == "video" || r.optString("msgType") == "video"
        val bytes = files[if (video) "$acc|$key|cover" else "$acc|$key"] ?: return@route MockResponse().setResponseCode(404)
        MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(bytes))
    }

    for (kind in listOf("image", "video")) {
        val queue = queues.getValue(kind)
        route("POST", "/rt/app/$kind/request") { c ->
            val acc = c.body.optString("accountId"); val key = c.body.optString("msgKey")
            val r = row(acc, key)
            if (r == null || r.optString("contactKey") != c.body.optJSONObject("chatRef")?.optString("contactKey"))
                return@route json(200, fail("消息不存在").put("status", "failed"))
            val fk = "$kind|$acc|$key"
            if (fetches[fk]?.ready == true) return@route json(200, ok().put("status", "ready"))
            if (!hostOnline(acc)) return@route json(200, fail("电脑客户端不在线，取不到原文件").put("status", "failed"))
            val bytes = original(kind, acc, key) ?: return@route json(200, fail("原文件已不可用").put("status", "failed"))
            synchronized(queue) { if (fetches.putIfAbsent(fk, Fetch(bytes.size.toLong())) == null) queue += fk }
            json(200, ok().put("status", "pending"))
        }
        route("GET", "/rt/app/$kind/status") { c ->
            val fk = "$kind|${c.query("accountId")}|${c.query("msgKey")}"
            val f = fetches[fk] ?: return@route json(200, ok().put("status", "none"))
            val pos = synchronized(queue) {
                // The PC sends the head of the queue in halves, one per poll.
                queue.firstOrNull()?.let { head -> fetches[head]?.let { it.received = minOf(it.total, it.received + (it.total + 1) / 2) } }
                queue.removeAll { fetches[it]?.ready != false }
                queue.indexOf(fk)
            }
            if (f.ready) json(200, ok().put("status", "ready"))
            else json(200, ok().put("status", "pending").put("queuePosition", pos)
                .put("progress", JSONObject().put("received", f.received).put("total", f.total)))
        }
        route("GET", if (kind == "image") "/rt/app/image-hd" else "/rt/app/video") { c ->
            val acc = c.query("accountId"); val key = c.query("msgKey")
            val bytes = original(kind, acc, key)
            if (bytes == null || fetches["$kind|$acc|$key"]?.ready != true) return@route MockResponse().setResponseCode(404)
            val from = Regex("""bytes=(\d+)-""").find(c.req.getHeader("Range").orEmpty())?.groupValues?.get(1)?.toLong()
            when {
                from == null -> MockResponse().setBody(Buffer().write(bytes))
                from >= bytes.size -> MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${bytes.size}")
                else -> MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                    .setBody(Buffer().write(bytes, from.toInt(), bytes.size - from.toInt()))
            }
        }
    }

    route("POST", "/rt/app/image/ocr") { c ->
        val acc = c.body.optString("accountId"); val key = c.body.optString("msgKey")
        if (row(acc, key) == null) return@route json(404, fail("消息不存在"))
        if (!hostOnline(acc) && fetches["image|$acc|$key"]?.ready != true)
            return@route json(404, fail("电脑客户端不在线").put("hostOnline", false))
        if (fetches["image|$acc|$key"]?.ready != true) return@route json(404, fail("原图还在传输").put("hostOnline", true))
        val lines = pictureTexts["$acc|$key"].orEmpty().lines().filter { it.isNotBlank() }
        val blocks = JSONArray()
        // Lines are laid out as even horizontal bands, each translated the stand-in way ("[zh] text").
        lines.forEachIndexed { i, t ->
            val band = 1000 / lines.size
            blocks.put(JSONObject().put("text", t).put("zh", "[zh] $t").put("color", "#202020")
                .put("box", JSONArray(listOf(i * band + band / 4, 100, (i + 1) * band - band / 4, 900))))
        }
        json(200, ok().put("blocks", blocks))
    }
}
