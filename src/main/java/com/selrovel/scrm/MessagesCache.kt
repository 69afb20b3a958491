package com.selrovel.scrm

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * 每个聊天本地存的消息行（MessagesAdapter.cacheRows 的格式），按时间顺序，最多 [MAX_ROWS] 行。
 * 文件：`filesDir/msgcache/<sha1(owner|accountId|contactKey)>.json`，owner = Session.cacheOwnerOf(token)，
 * owner 为空（未登录 / token 无 userId）时不读不写。
 * RT 线程与主线程都会调用，全部方法互斥。
 */
object MessagesCache {
    private const val MAX_ROWS = 200

    /** 该聊天的缓存行；没有时为空数组。 */
    @Synchronized
    fun load(ctx: Context, token: String, accountId: String, contactKey: String): JSONArray {
        val file = fileOf(ctx, token, accountId, contactKey) ?: return JSONArray()
        return read(file) ?: JSONArray()
    }

    /** 整体替换该聊天的缓存，只留最后 [MAX_ROWS] 行；空数组删文件。 */
    @Synchronized
    fun save(ctx: Context, token: String, accountId: String, contactKey: String, rows: JSONArray) {
        val file = fileOf(ctx, token, accountId, contactKey) ?: return
        if (rows.length() == 0) {
            file.delete()
            return
        }
        val from = maxOf(0, rows.length() - MAX_ROWS)
        val out = if (from == 0) rows else JSONArray().apply {
            for (i in from until rows.length()) put(rows.opt(i))
        }
        write(file, out)
    }

    /** 删除（[revoke]=false：去掉该行）或撤回（true：换成 `{direction, revoked, msgKey, at}` 占位行）。 */
    @Synchronized
    fun applyRemoval(ctx: Context, token: String, accountId: String, contactKey: String, msgKey: String, revoke: Boolean) {
        if (msgKey.isEmpty()) return
        val file = fileOf(ctx, token, accountId, contactKey) ?: return
        val rows = read(file) ?: return
        val idx = indexOf(rows, msgKey)
        if (idx < 0) return
        if (revoke) {
            val old = rows.optJSONObject(idx) ?: return
            if (old.opt("revoked") == true) return
            rows.put(idx, JSONObject()
                .put("direction", old.opt("direction") ?: "")
                .put("revoked", true)
                .put("msgKey", msgKey)
                .put("at", old.opt("at") ?: ""))
        } else {
            rows.remove(idx)
        }
        write(file, rows)
    }

    /** 服务端编辑：[editedAt] 比已存的新才改文字（清掉旧译文，它是按旧文字翻的）；撤回行不改。 */
    @Synchronized
    fun applyEdit(ctx: Context, token: String, accountId: String, contactKey: String, msgKey: String, text: String, editedAt: Long) {
        if (msgKey.isEmpty() || editedAt <= 0L) return
        val file = fileOf(ctx, token, accountId, contactKey) ?: return
        val rows = read(file) ?: return
        val idx = indexOf(rows, msgKey)
        if (idx < 0) return
        val row = rows.optJSONObject(idx) ?: return
        if (row.opt("revoked") == true) return
        val old = (row.opt("editedAt") as? Number)?.toLong() ?: 0L
        if (editedAt <= old) return
        row.put("text", text).put("editedAt", editedAt)
        row.remove("translated")
        write(file, rows)
    }

    private fun fileOf(ctx: Context, token: String, accountId: String, contactKey: String): File? {
        val owner = Session.cacheOwnerOf(token)
        if (owner.isEmpty() || accountId.isEmpty() || contactKey.isEmpty()) return null
        val name = MessageDigest.getInstance("SHA-1").digest("$owner|$accountId|$contactKey".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val dir = File(ctx.filesDir, "msgcache").apply { mkdirs() }
        return File(dir, "$name.json")
    }

    private fun indexOf(rows: JSONArray, msgKey: String): Int {
        for (i in 0 until rows.length()) {
            if (rows.optJSONObject(i)?.optString("msgKey") == msgKey) return i
        }
        return -1
    }

    // 读不出（不存在或损坏）返回 null；损坏的文件顺手删掉
    private fun read(file: File): JSONArray? {
        if (!file.exists()) return null
        return try {
            JSONArray(file.readText())
        } catch (_: Exception) {
            file.delete()
            null
        }
    }

    // 先写临时文件再改名，进程被杀也不会留下半个文件
    private fun write(file: File, rows: JSONArray) {
        try {
            val tmp = File(file.path + ".tmp")
            tmp.writeText(rows.toString())
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        } catch (e: Exception) {
            BlackBox.log("msgcache.write-fail", (e.message ?: e.javaClass.simpleName).take(60))
        }
    }
}
