/*
 * Keeps an in-memory copy of shared tag definitions and per-account tag assignments, loaded from
 * the server and patched after each successful write. fetch replaces both structures in one locked
 * step and only then sets loaded. assign and defsOp post a change and update just the part the
 * server confirmed. Every read and write of sharedDefs and assigns takes the object's own monitor,
 * so network callbacks and UI reads may run on different threads. reset empties everything and
 * clears loaded, so a fetch has to follow before readers see data again.
 */
package com.selrovel.scrm

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/// 标签共享池（以服务端为准）。
/// 标签定义（defs）共享，打标按账号隔离；变更写回 /rt/app/tags。
object TagsRepo {

    /**
     * One tag as parsed from JSON; parseDefs fills name with the id when the server sends none,
     * and isSystem is false unless the server sends it.
     */
    data class TagDef(val id: String, val name: String, val isSystem: Boolean = false)

    @Volatile
    var loaded = false
        private set

    // 标签定义共享池。
    private var sharedDefs: List<TagDef> = emptyList()
    // 打标：accountId -> (contactKey -> tagIds)（按账号隔离）。
    private val assigns: HashMap<String, HashMap<String, List<String>>> = HashMap()

    fun reset() {
        synchronized(this) {
            sharedDefs = emptyList()
            assigns.clear()
        }
        loaded = false
    }

    /**
     * accountId is not consulted here: every account reads the same shared pool.
     */
    fun defsFor(accountId: String): List<TagDef> = synchronized(this) { sharedDefs }
    fun allDefs(): List<TagDef> = synchronized(this) { sharedDefs }

    fun idsOf(accountId: String, contactKey: String): List<String> =
        synchronized(this) { assigns[accountId]?.get(contactKey) ?: emptyList() }

    /**
     * Keeps the order of the stored id list and drops ids with no matching definition, e.g. ids
     * [a, x] with only a defined yield one TagDef.
     */
    fun tagsOf(accountId: String, contactKey: String): List<TagDef> = synchronized(this) {
        val ids = assigns[accountId]?.get(contactKey) ?: return emptyList()
        ids.mapNotNull { id -> sharedDefs.firstOrNull { it.id == id } }
    }

    /**
     * Skips entries that are not objects or whose id is empty; a null array yields an empty list.
     */
    private fun parseDefs(array: JSONArray?): List<TagDef> {
        val out = mutableListOf<TagDef>()
        if (array == null) return out
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val id = o.optString("id")
            if (id.isEmpty()) continue
            var nm = o.optString("name")
            if (nm.isEmpty()) nm = id
            out.add(TagDef(id, nm, o.optBoolean("isSystem", false)))
        }
        return out
    }

    /// 拉取全部标签（一次返回各账号数据 + 共享 defs）。
    fun fetch(token: String, done: (Boolean) -> Unit) {
        ApiClient.getJson("/rt/app/tags", token) { ok, body, _ ->
            if (ok && body != null) {
                // Account keys are walked in JSON order, and within each account any empty tag id
                // in the assignments is dropped.
                var defs = parseDefs(body.optJSONArray("defs"))
                val accsJson = body.optJSONObject("accounts") ?: JSONObject()
                val newAssigns = HashMap<String, HashMap<String, List<String>>>()
                val sharedMap = LinkedHashMap<String, TagDef>() // defs 兜底（同 id 先到优先）
                val keys = accsJson.keys()
                while (keys.hasNext()) {
                    val accId = keys.next()
                    val accObj = accsJson.optJSONObject(accId) ?: continue
                    // putIfAbsent keeps the first definition seen for an id, so a later account
                    // cannot rename it in the fallback pool.
                    for (d in parseDefs(accObj.optJSONArray("defs"))) sharedMap.putIfAbsent(d.id, d)
                    val m = HashMap<String, List<String>>()
                    val asn = accObj.optJSONObject("assignments") ?: JSONObject()
                    val ak = asn.keys()
                    while (ak.hasNext()) {
                        val ck = ak.next()
                        val arr = asn.optJSONArray(ck) ?: continue
                        m[ck] = (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }
                    }
                    newAssigns[accId] = m
                }
                // 顶层 defs 为空时，用各账号 defs 的并集。
                if (defs.isEmpty()) defs = sharedMap.values.toList()
                // Both structures are swapped under one lock so a reader never pairs new defs with
                // old assignments.
                synchronized(this) {
                    sharedDefs = defs
                    assigns.clear()
                    assigns.putAll(newAssigns)
                }
                loaded = true
            }
            // Called for every response, failures included, so the caller always hears back;
            // stored data is untouched when ok is false.
            done(ok)
        }
    }

    /// 整体替换某账号某联系人的标签集合。
    fun assign(
        token: String,
        accountId: String,
        contactKey: String,
        contactTitle: String,
        tagIds: List<String>,
        done: (Boolean, String?) -> Unit,
    ) {
        val body = JSONObject()
            .put("accountId", accountId)
            .put("contactKey", contactKey)
            .put("contactTitle", contactTitle)
            .put("tagIds", JSONArray(tagIds))
        ApiClient.postJson("/rt/app/tags/assign", body, token) { ok, _, err ->
            if (ok) {
                // 成功即无条件写入本地，不按 err 分支。
                synchronized(this) {
                    // Removing on an empty list leaves no empty entries, so idsOf and tagsOf then
                    // return emptyList for that contact.
                    val m = assigns.getOrPut(accountId) { HashMap() }
                    if (tagIds.isEmpty()) m.remove(contactKey) else m[contactKey] = tagIds
                }
            }
            done(ok, err)
        }
    }

    /// 标签定义增删改。
    fun defsOp(
        token: String,
        accountId: String,
        action: String,
        tagId: String,
        name: String,
        done: (Boolean, String?) -> Unit,
    ) {
        val body = JSONObject().put("accountId", accountId).put("action", action)
        if (tagId.isNotEmpty()) body.put("tagId", tagId)
        if (name.isNotEmpty()) body.put("name", name)
        ApiClient.postJson("/rt/app/tags/defs", body, token) { ok, resp, err ->
            if (ok && resp != null) synchronized(this) { sharedDefs = parseDefs(resp.optJSONArray("defs")) }
            done(ok, err)
        }
    }

    /// 标签色（调色板，按 tagId 稳定取色）。
    fun colorFor(context: Context, tagId: String): Pair<Int, Int> {
        // Index is the absolute hash modulo six, e.g. a hash of -13 gives 13 % 6 = 1, the second
        // pair; the same id always maps to the same pair.
        val idx = abs(tagId.hashCode()) % palette.size
        val (fgRes, bgRes) = palette[idx]
        // Foreground comes first and background second, both as resolved colour ints.
        return context.getColor(fgRes) to context.getColor(bgRes)
    }

    // fg/bg 成对的颜色资源，按 tagId 哈希选取。
    private val palette: Array<Pair<Int, Int>> = arrayOf(
        R.color.lw_tag_fg_1 to R.color.lw_tag_bg_1,
        R.color.lw_tag_fg_2 to R.color.lw_tag_bg_2,
        R.color.lw_tag_fg_3 to R.color.lw_tag_bg_3,
        R.color.lw_tag_fg_4 to R.color.lw_tag_bg_4,
        R.color.lw_tag_fg_5 to R.color.lw_tag_bg_5,
        R.color.lw_tag_fg_6 to R.color.lw_tag_bg_6,
    )
}
