package com.selrovel.scrm.standin

// Part of the stand-in backend (StandInBackend) for tests and the start; not the real server.

import java.time.Instant
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** Chat list, avatars, tags and archiving (wire: README, "Stand-in backend: the wire"). */
internal fun StandInBackend.installChats() {
    route("GET", "/rt/app/chats") { c ->
        val archived = c.query("archived") == "1"
        val sns = c.query("sns")
        val snsOf = synchronized(accounts) { accounts.associate { it.accountId to it.sns } }
        val rows = synchronized(chats) { chats.toList() }
            .filter { it.archived == archived && (sns.isEmpty() || snsOf[it.accountId] == sns) }
            .map { chatRow(it, snsOf[it.accountId] ?: "") }
            .sortedByDescending { it.optString("at") }
        val offset = c.query("offset").toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = c.query("limit").toIntOrNull()?.coerceIn(1, 500) ?: 100
        val page = rows.drop(offset).take(limit)
        val body = JSONObject().put("ok", true).put("chats", JSONArray(page))
            .put("hasMore", offset + page.size < rows.size).put("nextOffset", offset + page.size)
        if (!archived) {
            // The main list also tells the archived row its numbers, in all and by platform.
            val arch = synchronized(chats) { chats.filter { it.archived } }
            val bySns = JSONObject()
            for ((p, list) in arch.groupBy { snsOf[it.accountId] ?: "" }) {
                bySns.put(p, JSONObject().put("total", list.size).put("unreadChats", list.count { it.unread > 0 }))
            }
            body.put("archivedTotal", arch.size).put("archivedUnreadChats", arch.count { it.unread > 0 })
                .put("archivedBySns", bySns)
        }
        json(200, body)
    }

    // The avatar stored for the account's contact, 404 when there is none.
    route("GET", "/rt/app/avatar") { c ->
        val bytes = avatars[c.query("accountId") + "|" + c.query("contactKey")] ?: return@route MockResponse().setResponseCode(404)
        MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(bytes))
    }

    route("GET", "/rt/app/tags") { _ ->
        val accs = JSONObject()
        for ((k, ids) in tagAssign) {
            val acc = k.substringBefore('|')
            val a = accs.optJSONObject(acc) ?: JSONObject().put("assignments", JSONObject()).also { accs.put(acc, it) }
            a.getJSONObject("assignments").put(k.substringAfter('|'), JSONArray(ids))
        }
        json(200, ok().put("defs", synchronized(tagDefs) { JSONArray(tagDefs.toList()) }).put("accounts", accs))
    }

    route("POST", "/rt/app/tags/defs") { c ->
        val b = c.body
        val id = b.optString("tagId")
        val name = b.optString("name").trim()
        synchronized(tagDefs) {
            when (b.optString("action")) {
                "create" -> {
                    if (name.isEmpty()) return@route json(200, fail("标签名不能为空"))
                    tagDefs += JSONObject().put("id", "tag-" + (tagDefs.size + 1) + "-" + Instant.now().toEpochMilli())
                        .put("name", name).put("isSystem", false)
                }
                "rename" -> tagDefs.firstOrNull { it.optString("id") == id }?.put("name", name)
                    ?: return@route json(200, fail("标签不存在"))
                "delete" -> {
                    if (!tagDefs.removeAll { it.optString("id") == id }) return@route json(200, fail("标签不存在"))
                    for ((k, ids) in tagAssign) tagAssign[k] = ids - id
                }
                else -> return@route json(200, fail("unknown action"))
            }
            push("tags.updated", JSONObject())
            json(200, ok().put("defs", JSONArray(tagDefs.toList())))
        }
    }

    route("POST", "/rt/app/tags/assign") { c ->
        val b = c.body
        val arr = b.optJSONArray("tagIds") ?: JSONArray()
        val ids = (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }
        val key = b.optString("accountId") + "|" + b.optString("contactKey")
        if (ids.isEmpty()) tagAssign.remove(key) else tagAssign[key] = ids
        push("tags.updated", JSONObject())
        json(200, ok())
    }

    // 归档 / 取消归档：先回 task.result，再广播 chat.archived。
    tasks["set_archive"] = { data, reply ->
        val acc = data.optString("accountId")
        val key = data.optJSONObject("target")?.optJSONObject("chatRef")?.optString("contactKey") ?: ""
        val chat = chat(acc, key)
        val result = JSONObject().put("taskId", data.optString("taskId"))
        if (chat == null) {
            reply("task.result", result.put("status", "failed").put("error", "chat not found"))
        } else {
            chat.archived = data.optBoolean("archive")
            reply("task.result", result.put("status", "done"))
            push("chat.archived", JSONObject().put("accountId", acc).put("archived", chat.archived)
                .put("chatRef", JSONObject().put("contactKey", key)))
        }
    }

    // 已读：清掉未读，回 task.result，再推账号所属租户的 account.unread（同新消息）。
    tasks["mark_read"] = { data, reply ->
        val acc = data.optString("accountId")
        val chat = chat(acc, data.optJSONObject("target")?.optJSONObject("chatRef")?.optString("contactKey") ?: "")
        val result = JSONObject().put("taskId", data.optString("taskId"))
        if (chat == null) {
            reply("task.result", result.put("status", "failed").put("error", "chat not found"))
        } else {
            chat.unread = 0
            reply("task.result", result.put("status", "done"))
            tenantUnread(acc)
        }
    }
}

/** One chat-list row: the chat's fields plus its last message (text, direction, author, `at`). */
private fun StandInBackend.chatRow(c: StandInBackend.Chat, sns: String): JSONObject {
    val last = messagesOf(c.accountId, c.contactKey).lastOrNull()
    val o = JSONObject().put("accountId", c.accountId).put("contactKey", c.contactKey).put("sns", sns)
        .put("contactTitle", c.title).put("isContact", true).put("avatarVersion", c.avatarVersion)
        .put("isGroup", c.isGroup).put("pinned", c.pinned).put("unread", c.unread).put("muted", c.muted)
        .put("archived", c.archived)
        .put("at", last?.optString("at") ?: "").put("lastText", last?.optString("text") ?: "")
        .put("lastDirection", last?.optString("direction") ?: "")
        .put("lastAuthor", last?.optString("authorName") ?: "")
    c.pinRank?.let { o.put("pinRank", it) }
    c.canCompose?.let { o.put("canCompose", it) }
    c.composeBlock?.let { o.put("composeBlock", it) }
    c.composeText?.let { o.put("composeText", it) }
    return o
}
