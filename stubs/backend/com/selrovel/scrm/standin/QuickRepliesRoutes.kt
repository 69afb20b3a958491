package com.selrovel.scrm.standin

// Part of the stand-in backend (StandInBackend) for tests and the start; not the real server.

import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

private val quickSeq = AtomicLong(0)

private fun JSONArray.objs(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/** Quick replies: the team's list (per tenant, [StandInBackend.quickTeamEditors] may change it) and each
 *  user's own groups and replies (wire: README, "Stand-in backend: the wire"). */
internal fun StandInBackend.installQuickReplies() {
    fun teamOf(u: StandInBackend.User) = quickTeam.computeIfAbsent(u.tenantId) { mutableListOf() }
    fun bookOf(u: StandInBackend.User) = quickPersonal.computeIfAbsent(u.userId) {
        JSONObject().put("groups", JSONArray()).put("replies", JSONArray())
    }

    route("GET", "/rt/app/quick-replies") { c ->
        val u = c.user!!
        val team = teamOf(u)
        val book = bookOf(u)
        json(200, ok().put("canEditTeam", u.userId in quickTeamEditors)
            .put("team", synchronized(team) { JSONArray(team.map { JSONObject(it.toString()) }) })
            .put("personal", synchronized(book) { JSONObject(book.toString()) }))
    }

    // add / edit: body required; groupId = an own group, or newGroupName files it under that name
    // (an own group of that name, else a new one); neither = ungrouped. delete: by id.
    route("POST", "/rt/app/quick-replies/personal") { c ->
        val b = c.body
        val book = bookOf(c.user!!)
        synchronized(book) {
            val groups = book.getJSONArray("groups")
            val replies = book.getJSONArray("replies")
            val at = replies.objs().indexOfFirst { it.optString("id") == b.optString("id") }
            when (val action = b.optString("action")) {
                "delete" -> if (at < 0) return@route json(200, fail("快捷回复不存在")) else replies.remove(at)
                "add", "edit" -> {
                    val body = b.optString("body").trim()
                    if (body.isEmpty()) return@route json(200, fail("回复内容不能为空"))
                    if (action == "edit" && at < 0) return@route json(200, fail("快捷回复不存在"))
                    var gid = b.optString("groupId")
                    if (gid.isNotEmpty() && groups.objs().none { it.optString("id") == gid }) return@route json(200, fail("分组不存在"))
                    val newName = b.optString("newGroupName").trim()
                    if (gid.isEmpty() && newName.isNotEmpty()) {
                        gid = groups.objs().firstOrNull { it.optString("name") == newName }?.optString("id")
                            ?: ("qg-" + quickSeq.incrementAndGet()).also { groups.put(JSONObject().put("id", it).put("name", newName)) }
                    }
                    val row = if (at >= 0) replies.getJSONObject(at)
                        else JSONObject().put("id", "qr-" + quickSeq.incrementAndGet()).also { replies.put(it) }
                    row.put("groupId", gid).put("title", b.optString("title").trim()).put("body", body)
                }
                else -> return@route json(200, fail("unknown action"))
            }
        }
        json(200, ok())
    }

    // add / edit: body required, tag = group name (a new name makes a new group, none = default);
    // delete: by id. Only the team's editors.
    route("POST", "/rt/app/quick-replies/team") { c ->
        val u = c.user!!
        if (u.userId !in quickTeamEditors) return@route json(200, fail("无权编辑团队快捷回复"))
        val b = c.body
        val team = teamOf(u)
        synchronized(team) {
            val at = team.indexOfFirst { it.optInt("id") == b.optInt("id") }
            when (val action = b.optString("action")) {
                "delete" -> if (at < 0) return@route json(200, fail("快捷回复不存在")) else team.removeAt(at)
                "add", "edit" -> {
                    val body = b.optString("body").trim()
                    if (body.isEmpty()) return@route json(200, fail("回复内容不能为空"))
                    if (action == "edit" && at < 0) return@route json(200, fail("快捷回复不存在"))
                    val row = if (at >= 0) team[at] else JSONObject().put("id", quickSeq.incrementAndGet().toInt()).also { team += it }
                    row.put("group", b.optString("tag").trim()).put("title", b.optString("title").trim()).put("body", body)
                }
                else -> return@route json(200, fail("unknown action"))
            }
        }
        json(200, ok())
    }
}
