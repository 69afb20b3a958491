/*
 * Keeps the quick replies loaded from the server in shared volatile fields, and sends edits to
 * personal and team entries. fetch turns one JSON response into team replies, personal groups and
 * personal replies, then sets all of them together and marks loaded. When the request fails, the
 * fields keep their old values. reset clears everything back to empty. editPersonal and editTeam
 * only post a change and pass back ok and the message; they leave the cached lists as they are, so
 * a new fetch is needed to see an edit.
 */
package com.selrovel.scrm

import org.json.JSONArray
import org.json.JSONObject

/**
 * 快捷回复.
 *
 * 拉取(team + mine)+ 个人/团队增删改. 编辑走 editPersonal / editTeam.
 */
object QuickRepliesRepo {

    /** 一条快捷回复.
     *  teamId          团队回复的 id (0=非团队)
     *  personalId/groupId  个人回复的 id/所属分组id (空=非个人)  */
    data class QR(
        val group: String,
        val title: String,
        val body: String,
        val teamId: Int = 0,
        val personalId: String = "",
        val groupId: String = "",
    )

    /** 个人分组. */
    data class Group(val id: String, val name: String)

    /**
     * Readers on any thread see the latest list reference, because fetch replaces each list whole
     * instead of changing it in place.
     */
    @Volatile var team: List<QR> = emptyList()
        private set
    @Volatile var mine: List<QR> = emptyList()
        private set
    /** 个人分组列表 (来自 json.personal.groups, 带 id) */
    @Volatile var personalGroups: List<Group> = emptyList()
        private set
    @Volatile var canEditTeam: Boolean = false
        private set
    @Volatile var loaded: Boolean = false
        private set

    fun reset() {
        team = emptyList(); mine = emptyList()
        personalGroups = emptyList(); canEditTeam = false; loaded = false
    }

    /** 拉取 team + personal(mine). callback(success). */
    fun fetch(token: String, done: (Boolean) -> Unit) {
        ApiClient.getJson("/rt/app/quick-replies", token) { ok, j, _ ->
            if (ok && j != null) {
                canEditTeam = j.optBoolean("canEditTeam", false)

                // ── team ───────────────────────────────────────────────────
                val t = ArrayList<QR>()
                val tArr = j.optJSONArray("team") ?: JSONArray()
                for (i in 0 until tArr.length()) {
                    val o = tArr.optJSONObject(i) ?: continue
                    val body = o.optString("body")
                    // Entries with an empty body are dropped. A missing group falls back to "默认",
                    // and a missing id gives teamId 0.
                    if (body.isEmpty()) continue
                    t.add(QR(o.optString("group").ifEmpty { "默认" }, o.optString("title"), body,
                        teamId = o.optInt("id")))
                }

                // ── mine (personal) ────────────────────────────────────────
                val personal = j.optJSONObject("personal")
                // groupId → groupName 映射
                val groupNameById = HashMap<String, String>()
                val gList = ArrayList<Group>()
                val gArr = personal?.optJSONArray("groups") ?: JSONArray()
                for (i in 0 until gArr.length()) {
                    val g = gArr.optJSONObject(i) ?: continue
                    // A group with an empty name becomes "未分组". With duplicate ids, the later name
                    // wins in the map, but both groups stay in gList.
                    val gid = g.optString("id"); val gn = g.optString("name").ifEmpty { "未分组" }
                    groupNameById[gid] = gn
                    gList.add(Group(gid, gn))
                }
                val m = ArrayList<QR>()
                val rArr = personal?.optJSONArray("replies") ?: JSONArray()
                for (i in 0 until rArr.length()) {
                    val o = rArr.optJSONObject(i) ?: continue
                    val body = o.optString("body")
                    if (body.isEmpty()) continue
                    // A groupId that is not in the groups list, including an empty one, gets the
                    // name "未分组" but keeps its raw groupId for sorting and editing.
                    val gid = o.optString("groupId")
                    m.add(QR(
                        group = groupNameById[gid] ?: "未分组",
                        title = o.optString("title"),
                        body = body,
                        personalId = o.optString("id"),
                        groupId = gid,
                    ))
                }
                // 按分组列表顺序稳定排序,同组相邻,未知分组排最后
                val idx = HashMap<String, Int>()
                gList.forEachIndexed { i, g -> idx[g.id] = i }
                // sortBy is stable, so replies keep their server order within a group. For
                // example, groups [a, b] give a→0 and b→1, and an unknown id maps to
                // Int.MAX_VALUE, so those replies go last.
                if (m.size > 1) m.sortBy { idx[it.groupId] ?: Int.MAX_VALUE }

                // All four fields are assigned only after parsing ends, so a half-built result is
                // never set. loaded shows that a fetch has been applied.
                team = t; mine = m; personalGroups = gList; loaded = true
            }
            // done is called on both success and failure, with the request's ok flag.
            done(ok)
        }
    }

    /**
     * 个人分组/回复 增删改.
     * POST /rt/app/quick-replies/personal  {action, id, title, body, groupId, newGroupName}
     */
    fun editPersonal(
        token: String, action: String,
        id: String, title: String, body: String,
        groupId: String = "", newGroupName: String = "",
        done: (Boolean, String?) -> Unit,
    ) {
        val p = JSONObject().put("action", action)
        if (id.isNotEmpty()) p.put("id", id)
        // title is sent for every action except "delete". An empty id, body, groupId or
        // newGroupName is left out of the payload.
        if (action != "delete") p.put("title", title)
        if (body.isNotEmpty()) p.put("body", body)
        if (groupId.isNotEmpty()) p.put("groupId", groupId)
        if (newGroupName.isNotEmpty()) p.put("newGroupName", newGroupName)
        // The response data is ignored; only ok and the message reach done.
        ApiClient.postJson("/rt/app/quick-replies/personal", p, token) {
                ok, _, msg -> done(ok, msg) }
    }

    /**
     * 团队分组/回复 增删改.
     * POST /rt/app/quick-replies/team  {action, id, tag, title, body}
     */
    fun editTeam(
        token: String, action: String, id: Int,
        group: String, title: String, body: String,
        done: (Boolean, String?) -> Unit,
    ) {
        // id is always sent, even 0. The group goes out under the key "tag", and an empty title or
        // body is left out.
        val p = JSONObject().put("action", action).put("id", id)
        if (group.isNotEmpty()) p.put("tag", group)
        if (title.isNotEmpty()) p.put("title", title)
        if (body.isNotEmpty()) p.put("body", body)
        ApiClient.postJson("/rt/app/quick-replies/team", p, token) {
                ok, _, msg -> done(ok, msg) }
    }
}
