package com.selrovel.scrm.standin

// Part of the stand-in backend (StandInBackend) for tests and the start; not the real server.

import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.zip.GZIPInputStream
import org.json.JSONObject

/** Notifications, push and log upload: set_mute over HTTP, push registration and acks, log-stream. */
internal fun StandInBackend.installNotify() {
    route("POST", "/rt/app/task-submit") { call ->
        val b = call.body
        val taskId = b.optString("taskId")
        if (b.optString("type") != "set_mute") return@route json(400, fail("unknown task type"))
        val key = b.optJSONObject("target")?.optJSONObject("chatRef")?.optString("contactKey").orEmpty()
        val chat = chat(b.optString("accountId"), key)
            ?: return@route json(200, ok().put("status", "skipped").put("error", "聊天不存在"))
        // 像真中继一样:先答 POST,任务结果稍后经 RT 推回(muteResultFirst:结果先到);账号所在电脑离线则执行失败
        val hostUp = synchronized(accounts) { accounts.any { it.accountId == chat.accountId && it.hostOnline } }
        if (hostUp) chat.muted = b.optBoolean("muted", true)
        val result = if (hostUp) JSONObject().put("status", "done") else JSONObject().put("status", "failed").put("error", "电脑离线")
        if (muteResultFirst) {
            push("task.result", result.put("taskId", taskId))
            Thread.sleep(300)
        } else Thread {
            Thread.sleep(300)
            push("task.result", result.put("taskId", taskId))
        }.apply { isDaemon = true }.start()
        json(200, ok().put("taskId", taskId).put("status", "accepted"))
    }

    route("POST", "/rt/app/jpush/register") { call ->
        val regId = call.body.optString("jpush_registration_id")
        if (regId.isEmpty()) return@route json(400, fail("jpush_registration_id required"))
        pushRegs[call.user!!.userId] = call.body
        json(200, ok())
    }

    route("POST", "/rt/app/push-ack") { call ->
        val items = call.body.optJSONArray("items") ?: return@route json(400, fail("items required"))
        for (i in 0 until items.length()) pushAcks += items.getJSONObject(i)
        json(200, ok())
    }

    route("POST", "/rt/app/log-stream") { call ->
        val b = call.body
        val from = b.optLong("byteFrom", -1)
        val raw = try {
            GZIPInputStream(ByteArrayInputStream(Base64.getDecoder().decode(b.optString("chunkBase64")))).readBytes()
        } catch (e: Exception) {
            return@route json(400, fail("bad chunk"))
        }
        if (b.optString("hostId").isEmpty() || from < 0 || raw.size != b.optInt("rawBytes") ||
            b.optLong("byteTo") != from + raw.size) return@route json(400, fail("bad range"))
        val key = "${b.optString("hostId")}|${b.optString("gen")}|$from"
        if (logChunks.putIfAbsent(key, raw) != null) json(200, ok().put("duplicate", true)) else json(200, ok())
    }
}

/** The log text a host uploaded: its chunks in gen and byte order. */
fun StandInBackend.logOf(hostId: String): String =
    logChunks.entries.filter { it.key.startsWith("$hostId|") }
        .sortedWith(compareBy({ it.key.split('|')[1] }, { it.key.split('|')[2].toLong() }))
        .joinToString("") { String(it.value, Charsets.UTF_8) }
