/*
 * Keeps an in-memory cache, keyed by account, of quick-reply media listings (image, video and
 * file) fetched from the server and parsed into groups and items. fetch reads the generation
 * counter before the request, parses the JSON reply and stores the snapshot only if reset has not
 * run since. cached reads that store, invalidateHost drops entries by host, and reset clears
 * everything. The cache and gen are only touched under the object's lock.
 */
package com.selrovel.scrm

import java.net.URLEncoder
import org.json.JSONObject

// 快捷回复（图片/视频/文件）内容：服务端用主机拉清单的缓存镜像。
// 这里只“拉名录 + 组名 + 缩略图 URL”，不下载原文件。
object QuickMediaRepo {

    const val KIND_IMAGE = "image"
    const val KIND_VIDEO = "video"
    const val KIND_FILE = "file"

    data class Group(val id: String, val name: String, val isSystem: Boolean)

    data class Item(
        val id: String,
        val kind: String,
        val groupId: String,
        val title: String,
        val fileName: String,
        val mime: String,
        val size: Long,
        val durationSec: Int?,
        val thumbUrl: String?,
    )

    class Kind(val groups: List<Group>, val items: List<Item>)

    class Snapshot(
        val hostId: String,
        val hostOnline: Boolean,
        val supported: Boolean,
        val minVersion: String,
        private val kinds: Map<String, Kind>,
    ) {
        /**
         * An unknown kind name returns the shared empty Kind instead of null, so callers can read
         * groups and items directly.
         */
        fun kind(k: String): Kind = kinds[k] ?: EMPTY_KIND
    }

    private val EMPTY_KIND = Kind(emptyList(), emptyList())

    /**
     * Several accounts can hold snapshots with the same hostId, which is why invalidateHost scans
     * values rather than keys.
     */
    private val cache = HashMap<String, Snapshot>()

    // 每次 reset 递增；请求返回时代数已变则不写缓存。
    private var gen = 0

    @Synchronized
    fun cached(accountId: String): Snapshot? = cache[accountId]

    // itemId 前缀决定真实发送方式：qi_=图片 / qv_=视频 / 其余=文档
    fun sendKindOf(itemId: String): String = when {
        itemId.startsWith("qi_") -> "image"
        itemId.startsWith("qv_") -> "video"
        else -> "document"
    }

    fun fetch(accountId: String, token: String, done: (Snapshot?, String?) -> Unit) {
        // If reset runs while the request is in flight, g no longer equals gen at the write, so
        // the caller still gets the result but it is not cached.
        val g = synchronized(this) { gen }
        val url = "/rt/app/quick-media?accountId=${URLEncoder.encode(accountId, "UTF-8")}"
        ApiClient.getJson(url, token) { ok, json, err ->
            if (!ok || json == null) {
                // A failed request leaves any earlier snapshot in the cache.
                done(null, err)
                return@getJson
            }
            val snap = parse(json)
            synchronized(this) { if (g == gen) cache[accountId] = snap }
            done(snap, null)
        }
    }

    // 清掉所有属于该主机的缓存，下次读重新拉。
    @Synchronized
    fun invalidateHost(hostId: String) {
        // Without this guard, an empty id would remove every snapshot whose hostId is empty.
        if (hostId.isEmpty()) return
        cache.entries.removeAll { it.value.hostId == hostId }
    }

    // 清空缓存，并让进行中的请求结果不再写入。
    @Synchronized
    fun reset() {
        cache.clear()
        gen++
    }

    private fun parse(json: JSONObject): Snapshot {
        val kinds = json.optJSONObject("kinds")
        val map = HashMap<String, Kind>()
        // Only these three keys are read; a missing kind still gets an entry holding empty lists.
        for (k in listOf(KIND_IMAGE, KIND_VIDEO, KIND_FILE)) {
            val ko = kinds?.optJSONObject(k)
            val groups = mutableListOf<Group>()
            val ga = ko?.optJSONArray("groups")
            if (ga != null) for (i in 0 until ga.length()) {
                val o = ga.optJSONObject(i) ?: continue
                val id = o.cleanString("id")
                // Entries without an id are skipped, and a blank group name falls back to the id.
                if (id.isEmpty()) continue
                var name = o.cleanString("name")
                if (name.isEmpty()) name = id
                groups.add(Group(id, name, o.optBoolean("isSystem", false)))
            }
            val items = mutableListOf<Item>()
            val ia = ko?.optJSONArray("items")
            if (ia != null) for (i in 0 until ia.length()) {
                val o = ia.optJSONObject(i) ?: continue
                val id = o.cleanString("id")
                if (id.isEmpty()) continue
                // durationSec is null when the key is absent or JSON null, and an empty thumbUrl
                // becomes null.
                items.add(Item(
                    id = id,
                    kind = k,
                    groupId = o.cleanString("groupId"),
                    title = o.cleanString("title"),
                    fileName = o.cleanString("fileName"),
                    mime = o.cleanString("mime"),
                    size = o.optLong("size", 0L),
                    durationSec = if (o.isNull("durationSec") || !o.has("durationSec")) null
                                  else o.optInt("durationSec"),
                    thumbUrl = o.cleanString("thumbUrl").ifEmpty { null },
                ))
            }
            map[k] = Kind(groups, items)
        }
        // A missing supported flag counts as true, while a missing hostOnline counts as false.
        return Snapshot(
            hostId = json.cleanString("hostId"),
            hostOnline = json.optBoolean("hostOnline", false),
            supported = json.optBoolean("supported", true),
            minVersion = json.cleanString("minVersion"),
            kinds = map,
        )
    }
}
