/*
 * History pages count back from the before row. With 45 stored rows, no before and the default
 * limit of 30, rows 15 to 44 come back with hasMore true. A before that matches no msgKey fails.
 * Pages hold parsed copies of the rows, not the stored objects. A repeated send_message taskId
 * gets the stored row's result and no second push.
 */
package com.selrovel.scrm.standin

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * 替身后端：聊天消息——历史分页、草稿翻译、删除、task.submit 的 send_message。
 *
 * 草稿"翻译"不是真翻译：只把原文前面标上目标语言，如 "[en] 你好"，一眼可辨，供测试与启动用。
 * 发送的结果都存进 [StandInBackend.messages]，历史页、删除照那里的行来。
 */
internal fun StandInBackend.installMessages() {
    // 历史：最新一页，或 before（msgKey）之前的一页；行按时间从旧到新
    route("GET", "/rt/app/messages") { c ->
        val acc = c.query("accountId")
        val key = c.query("contactKey")
        val chat = chat(acc, key) ?: return@route json(200, fail("会话不存在"))
        val limit = c.query("limit").toIntOrNull()?.coerceIn(1, 100) ?: 30
        val all = messagesOf(acc, key)
        val before = c.query("before")
        val end = if (before.isEmpty()) all.size else all.indexOfFirst { it.optString("msgKey") == before }
        if (end < 0) return@route json(200, fail("消息不存在"))
        val from = maxOf(0, end - limit)
        val rows = JSONArray()
        for (r in all.subList(from, end)) rows.put(JSONObject(r.toString()))
        json(200, ok().put("messages", rows).put("hasMore", from > 0).put("chat", JSONObject()
            .put("title", chat.title).put("archived", chat.archived).put("translateLang", chat.translateLang)))
    }

    route("PUT", "/rt/app/chat-translate-lang") { c ->
        val chat = chat(c.body.optString("accountId"), c.body.optString("contactKey"))
            ?: return@route json(200, fail("会话不存在"))
        chat.translateLang = c.body.optString("lang")
        json(200, ok())
    }

    route("POST", "/rt/app/translate-draft") { c ->
        val text = c.body.optString("text").trim()
        val lang = c.body.optString("lang").trim()
        if (text.isEmpty() || lang.isEmpty()) return@route json(200, fail("缺少原文或目标语言"))
        json(200, ok().put("text", "[$lang] $text"))
    }

    // 删除：everyone = 撤回（只能撤自己发的），行留作撤回占位；me = 从会话里去掉
    route("POST", "/rt/app/messages/delete") { c ->
        val acc = c.body.optString("accountId")
        val key = c.body.optString("contactKey")
        val msgKey = c.body.optString("msgKey")
        val row = messagesOf(acc, key).firstOrNull { it.optString("msgKey") == msgKey }
            ?: return@route json(200, fail("消息不存在"))
        val everyone = c.body.optString("mode") == "everyone"
        if (everyone && row.optString("direction") != "out") return@route json(200, fail("只能为所有人删除自己发的消息"))
        if (everyone) {
            row.put("revoked", true).remove("text")
            row.remove("translated")
        } else {
            synchronized(messages) { messages.remove(row) }
        }
        push(if (everyone) "message.revoked" else "message.deleted", JSONObject().put("accountId", acc)
            .put("chatRef", JSONObject().put("contactKey", key)).put("msgKey", msgKey))
        json(200, ok())
    }

    // 发文字：存成出站行，回 task.result（done / failed），再推一条 message.inbound 让各端显示；同一 taskId 重投只回结果
    tasks["send_message"] = { d, reply ->
        val taskId = d.optString("taskId")
        val acc = d.optString("accountId")
        val key = d.optJSONObject("target")?.optJSONObject("chatRef")?.optString("contactKey").orEmpty()
        val chat = chat(acc, key)
        val text = d.optString("text").trim()
        val source = d.optString("sourceText")
        val done = messagesOf(acc, key).firstOrNull { it.optString("taskId") == taskId }
        val error = when {
            done != null -> ""
            chat == null -> "会话不存在"
            chat.canCompose == false -> chat.composeText ?: "当前无法发送消息"
            text.isEmpty() -> "消息为空"
            else -> ""
        }
        if (error.isNotEmpty()) {
            reply("task.result", JSONObject().put("taskId", taskId).put("status", "failed").put("error", error))
        } else {
            val row = done ?: addMessage(acc, key, JSONObject().put("direction", "out").put("text", text)
                .put("status", "sent").put("taskId", taskId).put("at", Instant.now().toString()).apply {
                    if (source.isNotEmpty()) put("translated", source)
                    d.optJSONObject("quoted")?.let { put("quoted", it) }
                })
            reply("task.result", JSONObject().put("taskId", taskId).put("status", "done")
                .put("msgKey", row.optString("msgKey")).put("sentText", row.optString("text"))
                .put("sourceText", row.optString("translated")).put("at", row.optString("at")))
            if (done == null) {
                val sns = synchronized(accounts) { accounts.firstOrNull { it.accountId == acc }?.sns ?: "" }
                push("message.inbound", JSONObject(row.toString()).put("sns", sns).put("isGroup", chat?.isGroup == true)
                    .put("chatRef", JSONObject().put("contactKey", key).put("contactTitle", chat?.title ?: "")))
            }
        }
    }
}
