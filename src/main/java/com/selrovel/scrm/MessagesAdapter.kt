/*
 * Keeps a chat thread for a RecyclerView as two segments. Confirmed messages sit in items, sorted
 * by atMs, and local in-flight sends follow in pending, so a pending bubble's position is
 * items.size plus its index. JSON rows from history, live events, newer or older pages and field
 * patches become Msg values through addJson, replaceBubbles and prependBubbles. These dedupe by
 * msgKey via seenKeys, keep the raw row in rawByKey for cacheRows, and drop keys listed in
 * deletedKeys. onBindViewHolder sends messages to bindMsg and pending entries to bindPending,
 * which draws a keyless outbound Msg through bindMsg and then overrides its meta line and touch
 * handlers.
 */
package com.selrovel.scrm

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * 消息气泡列表。入站用 item_msg_in, 出站与发送中气泡用 item_msg_out,
 * 两种布局共用同一 Holder。
 */
class MessagesAdapter(
    private val accountId: String = "",
    private val onVideoPlay: (accountId: String, msgKey: String) -> Unit = { _, _ -> },
    private val onImageView: (accountId: String, msgKey: String) -> Unit = { _, _ -> },
    private val onVoicePlay: (accountId: String, msgKey: String) -> Unit = { _, _ -> },
    private val onVoiceTranslate: (anchor: View, accountId: String, msgKey: String) -> Unit = { _, _, _ -> },
    private val onMsgReply: (Msg) -> Unit = { _ -> },
    /**
     * 文档气泡点击: (msgKey, 文件名, 大小)。
     */
    private val onDocumentTap: (msgKey: String, name: String, sizeBytes: Long) -> Unit = { _, _, _ -> },
    /**
     * 对端身份: 入站头像与字母占位用; 出站用 selfName / selfAvatarVersion。
     */
    private val contactKey: String = "",
    private val contactTitle: String = "",
    private val contactAvatarVersion: String = "",
    private val selfName: String = "",
    private val selfAvatarVersion: String = "",
    /**
     * 发送失败气泡点击 → 重试。
     */
    private val onRetrySend: (taskId: String) -> Unit = { _ -> },
    /**
     * 菜单"删除"项的回调。
     */
    private val onMsgDelete: (Msg) -> Unit = { _ -> },
    /**
     * 长按发送中气泡(未失败)。
     */
    private val onPendingHold: (taskId: String) -> Unit = { _ -> },
) : RecyclerView.Adapter<MessagesAdapter.Holder>() {

    /** 为 false 时不从 msgType / 正文占位推断媒体类型。 */
    var inferMediaFromText: Boolean = true

    // One message row. Key, direction, text, media and author fields are fixed. translated, tick,
    // sentBy, at and atMs are changed in place, while edits, revocations and voice text replace
    // the object at its index. replaceBubbles compares these data-class values to detect a change.
    // atMs defaults to the parsed at string.
    data class Msg(
        val direction: String,
        val text: String,
        var translated: String,
        var at: String,
        val msgKey: String,
        var atMs: Long = TimeFmt.epoch(at),
        var tick: String = "",
        val mediaType: String = "",
        var quotedText: String = "",
        var quotedAuthor: String = "",
        var quotedMsgKey: String = "",
        var quotedMediaType: String = "",
        var durationSec: Int = 0,
        var sizeBytes: Long = 0L,
        var fileName: String = "",
        var provisional: Boolean = false,
        val authorKey: String = "",
        val authorName: String = "",
        val authorPush: String = "",
        val authorAvatarVersion: String = "",
        /** 撤回占位: 正文清空, 气泡只显示撤回提示。 */
        val revoked: Boolean = false,
        /** "ai" 时出站气泡的 meta 前加『AI』角标。 */
        var sentBy: String = "",
        /** >0 = 已编辑。 */
        var editedAt: Long = 0L,
    )

    /**
     * 发送中气泡: 服务端未回时的本地占位。
     * [slow]=发送较慢提示; [failed]=发送失败, [note] 为原因。
     */
    data class Pending(
        var taskId: String,
        val text: String,
        val source: String,
        val quoted: JSONObject?,
        var failed: Boolean = false,
        var note: String = "",
        var slow: Boolean = false,
    )

    // Quoted-message fields read by quotedOf; all four are empty when the row has no "quoted"
    // object.
    private data class Quoted(
        val text: String,
        val author: String,
        val msgKey: String,
        val mediaType: String,
    )

    // Message segment, occupying positions 0 until items.size in ascending atMs order. seenKeys
    // and rawByKey use the same msgKey values. deletedKeys is never cleared here, so a removed key
    // stays hidden across setHistory, page merges and events.
    private val items = ArrayList<Msg>()
    // 只按 msgKey 去重。
    private val seenKeys = HashSet<String>()
    // 按 msgKey 保存原始行(富字段)。
    private val rawByKey = HashMap<String, JSONObject>()

    // 已删除的 msgKey: 之后一律不再显示。
    private val deletedKeys = HashSet<String>()
    // In-flight sends, drawn after every message in insertion order. Entries are matched by taskId
    // and mutated in place, so each change needs a notify at items.size + index.
    private val pending = ArrayList<Pending>()
    // msgKey drawn with the stop icon, both on its own voice row and on quotes of it; empty means
    // nothing is playing.
    private var playingVoiceKey = ""

    // Size token in a document placeholder: spaces, a number with optional decimals, KB, MB or GB,
    // then spaces or the end. For body "report.pdf 2.3 MB notes" the match is " 2.3 MB ", so
    // splitFilePlaceholder yields name "report.pdf" and caption "notes".
    private val FILE_SIZE_SEP = Regex("[ ]+[0-9]+([.][0-9]+)?[ ]*(KB|MB|GB)([ ]+|$)", RegexOption.IGNORE_CASE)

    // Returns the value only when it is a JSON string. Numbers, booleans, JSON null or a missing
    // key give "", whereas optString would turn them into text.
    private fun str(data: JSONObject, name: String): String = data.opt(name) as? String ?: ""

    // Any JSON number is truncated to Long; strings or a missing key give 0, which the adapter
    // reads as not edited.
    private fun editedAtOf(data: JSONObject): Long = (data.opt("editedAt") as? Number)?.toLong() ?: 0L

    // Only a JSON boolean true counts; the string "true" leaves the row unrevoked.
    private fun revokedOf(data: JSONObject): Boolean = data.opt("revoked") == true

    // Keeps key, direction, time and author, so the row stays in place with its avatar. Text,
    // translation, tick, media type, quote, sentBy and editedAt are dropped, so bindMsg shows no
    // media or quote. provisional is carried over so purgeProvisional still removes a revoked
    // snapshot row.
    private fun placeholderOf(m: Msg): Msg = Msg(
        direction = m.direction, text = "", translated = "", at = m.at, msgKey = m.msgKey, atMs = m.atMs,
        authorKey = m.authorKey, authorName = m.authorName, authorPush = m.authorPush,
        authorAvatarVersion = m.authorAvatarVersion, revoked = true,
    ).apply { provisional = m.provisional }

    // Builders call this so a row whose JSON says revoked is stored only as a placeholder.
    private fun orPlaceholder(m: Msg, data: JSONObject): Msg = if (revokedOf(data)) placeholderOf(m) else m

    // mediaType 缺失时按 msgType 与正文占位前缀推断。
    private fun mediaKindOf(data: JSONObject): String {
        // An explicit mediaType is returned as is; audio and sticker can only come from this
        // field. Anything else is inferred, unless inferMediaFromText is false, in which case the
        // row renders as plain text.
        val mt = data.optString("mediaType")
        when (mt) {
            "image", "video", "audio" -> return mt
        }
        if (mt == "document") return "document"
        if (mt == "sticker") return "sticker"
        if (!inferMediaFromText) return ""
        // msgType is compared case-insensitively, so "VIDEO" gives "video"; other values go on to
        // the text prefix checks.
        val type = data.optString("msgType").lowercase(Locale.ROOT)
        if (type == "image" || type == "video") return type
        if (type == "document") return "document"
        // Last resort is the leading bracket placeholder, so "[图片] caption" counts as an image
        // even with no media fields.
        val t = cleanString(data, "text").trim()
        if (t.startsWith("[视频]")) return "video"
        if (t.startsWith("[图片]") || t.startsWith("[照片]")) return "image"
        if (t.startsWith("[文件]")) return "document"
        return ""
    }

    // Builders call this once per quoted field, so the object is read four times per row.
    private fun quotedOf(data: JSONObject): Quoted {
        val q = data.optJSONObject("quoted") ?: return Quoted("", "", "", "")
        return Quoted(cleanString(q, "text"), cleanString(q, "author"), q.optString("msgKey"), q.optString("mediaType"))
    }

    // Gate shared by every builder. A row with no text, translation, detected media or quoted text
    // is dropped unless revoked. Since mediaKindOf reads inferMediaFromText, the same row may pass
    // or fail depending on that flag.
    private fun hasRenderableContent(data: JSONObject): Boolean =
        revokedOf(data) || cleanString(data, "text").isNotEmpty() ||
            cleanString(data, "translated").isNotEmpty() ||
            mediaKindOf(data).isNotEmpty() ||
            quotedOf(data).text.isNotEmpty()

    // Failed entries do not count, so a thread whose only pending bubbles have failed reports
    // false.
    fun hasSendingPending(): Boolean = pending.any { !it.failed }

    fun addPending(p: Pending) {
        // A taskId already present is updated rather than inserted, so repeated calls for one task
        // never duplicate the bubble.
        val idx = pending.indexOfFirst { it.taskId == p.taskId }
        if (idx >= 0) {
            // 同 taskId 不重复插气泡; 状态(failed/note/slow)变了才刷新。
            // 通知下标 = items 段长 + pending 下标。
            val prev = pending[idx]
            if (prev.failed != p.failed || prev.note != p.note || prev.slow != p.slow) {
                pending[idx].failed = p.failed
                pending[idx].note = p.note
                pending[idx].slow = p.slow
                notifyItemChanged(items.size + idx)
            }
            return
        }
        // The new entry lands after the last pending bubble, at items.size + pending.size - 1 once
        // added.
        pending.add(p)
        notifyItemInserted(items.size + pending.size - 1)
    }

    /**
     * 以 [valid] 为准收敛发送中气泡: valid 缺而本地有=删; valid 有而本地缺=补;
     * 两边都有则同步状态。有变化才整表刷新。
     */
    fun reconcilePending(valid: List<Pending>) {
        // valid is authoritative. Absent taskIds are removed, missing valid entries are appended
        // in valid's order (the object itself is stored), and matching ones copy failed, note and
        // slow. Removals and insertions can interleave, so one full refresh is issued, only when
        // something changed.
        val ids = valid.map { it.taskId }.toHashSet()
        var changed = pending.removeAll { it.taskId !in ids }
        for (v in valid) {
            val idx = pending.indexOfFirst { it.taskId == v.taskId }
            if (idx < 0) {
                pending.add(v)
                changed = true
            } else if (pending[idx].failed != v.failed || pending[idx].note != v.note || pending[idx].slow != v.slow) {
                pending[idx].failed = v.failed
                pending[idx].note = v.note
                pending[idx].slow = v.slow
                changed = true
            }
        }
        if (changed) notifyDataSetChanged()
    }

    fun removePending(taskId: String) {
        // An unknown taskId is ignored; removal is reported at the position the bubble occupied.
        val idx = pending.indexOfFirst { it.taskId == taskId }
        if (idx < 0) return
        pending.removeAt(idx)
        notifyItemRemoved(items.size + idx)
    }

    /** 标记某发送中气泡投递失败。 */
    fun markPendingFailed(taskId: String, note: String) {
        // slow is left as it was, but bindPending checks failed first, so the retry text shows
        // regardless.
        val idx = pending.indexOfFirst { it.taskId == taskId }
        if (idx < 0) return
        pending[idx].failed = true
        pending[idx].note = note
        notifyItemChanged(items.size + idx)
    }

    // 回执等级: 只升不降。
    private fun tickRank(t: String): Int = when (t) {
        "read" -> 4; "delivered" -> 3; "sent" -> 2; "pending" -> 1; else -> 0
    }

    fun markPendingSlow(taskId: String) {
        // Ignored when already slow, so repeat calls cause no redraw, and when failed, so the
        // retry state is not replaced by the slow hint.
        val idx = pending.indexOfFirst { it.taskId == taskId }
        if (idx < 0 || pending[idx].slow || pending[idx].failed) return
        pending[idx].slow = true
        notifyItemChanged(items.size + idx)
    }

    // 重试后复用原气泡(旧 taskId→新 taskId)。
    fun retryPending(oldTaskId: String, newTaskId: String) {
        // The bubble keeps its position and text; afterwards its tap and long press pass
        // newTaskId. An unknown oldTaskId does nothing.
        val idx = pending.indexOfFirst { it.taskId == oldTaskId }
        if (idx < 0) return
        pending[idx].taskId = newTaskId
        pending[idx].failed = false
        pending[idx].note = ""
        pending[idx].slow = false
        notifyItemChanged(items.size + idx)
    }

    // Returns the stored instance, so changing its fields affects the next bind but does not
    // redraw by itself.
    fun pendingOf(taskId: String): Pending? = pending.find { it.taskId == taskId }

    // Kotlin's sortBy on a list is stable, so after prependBubbles puts an older page in front,
    // page rows tied on atMs stay before existing ones.
    private fun sortByTime() {
        // 稳定排序: 同时间戳保持原有顺序。
        if (items.size > 1) items.sortBy { it.atMs }
    }

    /**
     * 整表替换。[provisional]=true 时整页标为本地快照。
     */
    fun setHistory(rows: JSONArray?, provisional: Boolean = false): Int {
        // Replaces the message segment. seenKeys and rawByKey are rebuilt, but deletedKeys and
        // pending are kept, so deleted rows stay hidden and in-flight bubbles stay at the end. A
        // duplicate msgKey later in rows only updates the first copy. The return counts rows that
        // survived filtering, not rows.length().
        items.clear(); seenKeys.clear(); rawByKey.clear()
        rows?.let { arr ->
            for (i in 0 until arr.length()) {
                val data = arr.optJSONObject(i) ?: continue
                // notify is off because one full refresh follows the loop.
                addJson(data, notify = false)
            }
        }
        // Every row is then a snapshot, which cacheRows skips and purgeProvisional removes.
        if (provisional) items.forEach { it.provisional = true }
        sortByTime()
        notifyDataSetChanged()
        return items.size
    }

    class Replaced(val 入列: Int, val 变了: Boolean)

    /**
     * 用 [bubbles] 替换其时间范围内的本地气泡; 本地已有的撤回、译文、回执、发送标、
     * 编辑痕迹带入新行。结构有变才整表刷新。
     */
    fun replaceBubbles(bubbles: JSONArray?, provisional: Boolean = false): Replaced {
        /**
         * Null or empty input returns (0, false) without touching the list.
         */
        if (bubbles == null || bubbles.length() == 0) return Replaced(0, false)
        val rows = ArrayList<Msg>()
        val returnedKeys = HashSet<String>()
        var lo = Long.MAX_VALUE
        var hi = Long.MIN_VALUE
        /**
         * A row is skipped when keyless, deleted, empty, timed unparseably (epoch returning
         * Long.MAX_VALUE), or repeating a key from this batch, so the first occurrence wins.
         */
        for (i in 0 until bubbles.length()) {
            val data = bubbles.optJSONObject(i) ?: continue
            val key = data.optString("msgKey")
            if (key.isEmpty() || key in deletedKeys || !hasRenderableContent(data)) continue
            val at = cleanString(data, "at")
            val atMs = TimeFmt.epoch(at)
            if (atMs == Long.MAX_VALUE) continue
            if (!returnedKeys.add(key)) continue
            // lo and hi span the accepted times. Every local row inside this inclusive window is
            // replaced, even one whose key the server did not return. Example: bubbles at 100 and
            // 300 remove a local row at 200 with another key but keep one at 301.
            if (atMs < lo) lo = atMs
            if (atMs > hi) hi = atMs
            // The raw row is stored before the carry-over steps, so cacheRows starts from it and
            // overlays the merged local values.
            rawByKey[key] = data
            rows.add(orPlaceholder(
                Msg(
                    direction = if (data.optString("direction") == "out") "out" else "in",
                    text = cleanString(data, "text"),
                    translated = cleanString(data, "translated"),
                    at = at, msgKey = key,
                    tick = cleanString(data, "status"),
                    mediaType = mediaKindOf(data),
                    quotedText = quotedOf(data).text,
                    quotedAuthor = quotedOf(data).author,
                    quotedMsgKey = quotedOf(data).msgKey,
                    quotedMediaType = quotedOf(data).mediaType,
                    durationSec = data.optInt("duration", 0),
                    sizeBytes = data.optLong("size", 0L),
                    editedAt = editedAtOf(data),
                    fileName = data.optString("fileName", ""),
                    sentBy = cleanString(data, "sentBy"),
                    authorKey = str(data, "authorKey"),
                    authorName = str(data, "authorName"),
                    authorPush = str(data, "authorPush"),
                    authorAvatarVersion = str(data, "authorAvatarVersion"),
                ),
                data,
            ))
        }
        /**
         * Guard for a batch whose rows were all filtered out; nothing local changes.
         */
        if (rows.isEmpty() || lo == Long.MAX_VALUE) return Replaced(0, false)
        // 本地已撤回的行保持撤回占位。
        val revokedKeys = items.filter { it.revoked }.map { it.msgKey }.toHashSet()
        /**
         * A key revoked locally stays revoked even when the server row still has content.
         */
        if (revokedKeys.isNotEmpty()) {
            for (i in rows.indices) {
                if (!rows[i].revoked && rows[i].msgKey in revokedKeys) rows[i] = placeholderOf(rows[i])
            }
        }
        // 原文一致时带入本地译文。
        val localTr = items.filter { it.msgKey.isNotEmpty() && it.translated.isNotEmpty() }
            .associate { it.msgKey to (it.text to it.translated) }
        /**
         * A translation is carried only into a row that has none and whose text equals the local
         * text, so an edited message does not inherit its old translation.
         */
        if (localTr.isNotEmpty()) {
            for (row in rows) {
                if (row.translated.isNotEmpty() || row.revoked) continue
                val (lText, lTr) = localTr[row.msgKey] ?: continue
                if (lText != row.text) continue
                row.translated = lTr
            }
        }
        val localTick = items.filter { it.msgKey.isNotEmpty() && it.tick.isNotEmpty() }
            .associate { it.msgKey to it.tick }
        /**
         * A local tick fills only an empty server status; a non-empty server status wins without
         * the rank check applyPatch uses.
         */
        if (localTick.isNotEmpty()) {
            for (row in rows) {
                if (row.tick.isNotEmpty() || row.revoked) continue
                row.tick = localTick[row.msgKey] ?: continue
            }
        }
        val localSentBy = items.filter { it.msgKey.isNotEmpty() && it.sentBy.isNotEmpty() }
            .associate { it.msgKey to it.sentBy }
        /**
         * sentBy is carried the same way, so an AI mark seen locally survives a page that omits
         * it.
         */
        if (localSentBy.isNotEmpty()) {
            for (row in rows) {
                if (row.sentBy.isNotEmpty() || row.revoked) continue
                row.sentBy = localSentBy[row.msgKey] ?: continue
            }
        }
        // 原文一致时带入编辑痕迹。
        val localEdit = items.filter { it.msgKey.isNotEmpty() && it.editedAt > 0 }
            .associate { it.msgKey to (it.text to it.editedAt) }
        /**
         * editedAt is carried only when the server row lacks it and the text still matches.
         */
        if (localEdit.isNotEmpty()) {
            for (row in rows) {
                if (row.editedAt > 0 || row.revoked) continue
                val (lText, lAt) = localEdit[row.msgKey] ?: continue
                if (lText == row.text) row.editedAt = lAt
            }
        }
        /**
         * Snapshot before removal with provisional forced to false on both sides, so confirming
         * snapshot rows with identical content counts as no change.
         */
        val before = items.map { it.copy(provisional = false) }
        /**
         * Drops local rows the batch re-delivers or that lie in lo..hi; rows outside the window
         * stay, provisional or not.
         */
        items.removeAll { it.msgKey in returnedKeys || it.atMs in lo..hi }
        if (provisional) rows.forEach { it.provisional = true }
        items.addAll(rows)
        /**
         * Rebuilt from scratch so keys of rows dropped by the window can be added again later.
         */
        seenKeys.clear(); items.forEach { if (it.msgKey.isNotEmpty()) seenKeys.add(it.msgKey) }
        sortByTime()
        val after = items.map { it.copy(provisional = false) }
        val structuralChange = before != after
        /**
         * No notify at all when nothing differs, although rawByKey was already refreshed from the
         * batch.
         */
        if (structuralChange) notifyDataSetChanged()
        /**
         * The count is the number of accepted batch rows, even when nothing changed.
         */
        return Replaced(rows.size, structuralChange)
    }

    /** 只并入比当前最晚一条更晚、且未显示过的行; [allowOut]=false 时跳过出站行。 */
    fun appendNewer(rows: JSONArray, allowOut: Boolean): Int {
        // An empty list takes nothing, so a page must be loaded first. anchor is the newest time
        // at the start and is not raised in the loop, so every batch row later than it is taken,
        // in batch order.
        if (items.isEmpty()) return 0
        val anchor = items.maxOf { it.atMs }
        var appended = 0
        for (i in 0 until rows.length()) {
            val data = rows.optJSONObject(i) ?: continue
            val key = data.optString("msgKey")
            // Known keys are skipped, so status or translation carried by these rows is not
            // applied here.
            if (key.isEmpty() || key in seenKeys) continue
            if (!allowOut && data.optString("direction") == "out") continue
            val ms = TimeFmt.epoch(cleanString(data, "at"))
            // Strictly later only; a row sharing the newest timestamp is ignored. appended counts
            // rows that actually grew the list.
            if (ms != Long.MAX_VALUE && ms > anchor) {
                val before = items.size
                addFromEvent(data)
                if (items.size > before) appended++
            }
        }
        return appended
    }

    // Adds or updates one row from a live event: a full refresh for an in-place update, an item
    // insertion for a new row.
    fun addFromEvent(data: JSONObject) {
        val before = items.size
        // A rejected or unchanged row produces no notification.
        if (!addJson(data, notify = false)) return
        // 条数未变 = 原位更新
        if (items.size == before) { notifyDataSetChanged(); return }

        // addJson appends a new row at the end; the scan finds where its time belongs. Example:
        // existing atMs 10, 20, 30 and a new row at 15 give insertPos 1; a new row at 30 stays
        // last because only strictly later predecessors are passed.
        val newItem = items[items.size - 1]
        // 从末尾往前找插入点
        var insertPos = items.size - 1
        while (insertPos > 0 && items[insertPos - 1].atMs > newItem.atMs) {
            insertPos--
        }

        // 已有部分本身乱序时整表重排
        for (i in 1 until items.size - 1) {
            // If the earlier rows are themselves out of order, one insertion cannot restore order,
            // so everything is resorted and redrawn.
            if (items[i - 1].atMs > items[i].atMs) {
                sortByTime()
                notifyDataSetChanged()
                return
            }
        }

        // The row moves without a removal notice, since RecyclerView has not been told about it
        // yet.
        if (insertPos != items.size - 1) {
            items.removeAt(items.size - 1)
            items.add(insertPos, newItem)
        }
        // Pending bubbles after this position shift down by one, which RecyclerView accounts for
        // from this insertion.
        notifyItemInserted(insertPos)
    }

    /**
     * 新行追加到末尾; 已显示过的 msgKey 只补撤回、回执、译文、发送标。
     */
    private fun addJson(data: JSONObject, notify: Boolean): Boolean {
        // Returns true when a row was inserted or changed. Deleted keys are rejected first,
        // revocations included.
        val key = data.optString("msgKey")
        if (key.isNotEmpty() && key in deletedKeys) return false
        val status = cleanString(data, "status")
        // Known key: only revocation, status, translation and sentBy apply; text, media and time
        // are ignored. Status replaces the tick whenever it differs, with no rank check, while
        // translation and sentBy only fill empty values. A revoked row accepts nothing.
        if (key.isNotEmpty() && key in seenKeys) {
            val idx = items.indexOfFirst { it.msgKey == key }
            if (idx < 0) return false
            if (items[idx].revoked) return false
            if (revokedOf(data)) {
                items[idx] = placeholderOf(items[idx])
                if (notify) notifyItemChanged(idx)
                return true
            }
            var changed = false
            if (status.isNotEmpty() && items[idx].tick != status) {
                items[idx].tick = status
                changed = true
            }
            val tr = cleanString(data, "translated")
            if (tr.isNotEmpty() && items[idx].translated.isEmpty()) {
                items[idx].translated = tr
                changed = true
            }
            val sentBy = cleanString(data, "sentBy")
            if (sentBy.isNotEmpty() && items[idx].sentBy.isEmpty()) {
                items[idx].sentBy = sentBy
                changed = true
            }
            if (changed && notify) notifyItemChanged(idx)
            return changed
        }
        // A new row needs a key, a parseable time and content; only then are seenKeys and rawByKey
        // updated.
        if (key.isEmpty()) return false
        if (TimeFmt.epoch(cleanString(data, "at")) == Long.MAX_VALUE) return false
        if (!hasRenderableContent(data)) return false
        seenKeys.add(key)
        rawByKey[key] = data
        // Appended at the end whatever its time; setHistory sorts afterwards and addFromEvent
        // moves it into place.
        items.add(orPlaceholder(
            Msg(
                direction = if (data.optString("direction") == "out") "out" else "in",
                text = cleanString(data, "text"),
                translated = cleanString(data, "translated"),
                at = cleanString(data, "at"), msgKey = key,
                tick = status,
                mediaType = mediaKindOf(data),
                quotedText = quotedOf(data).text,
                quotedAuthor = quotedOf(data).author,
                quotedMsgKey = quotedOf(data).msgKey,
                quotedMediaType = quotedOf(data).mediaType,
                durationSec = data.optInt("duration", 0),
                sizeBytes = data.optLong("size", 0L),
                editedAt = editedAtOf(data),
                fileName = data.optString("fileName", ""),
                sentBy = cleanString(data, "sentBy"),
                authorKey = str(data, "authorKey"),
                authorName = str(data, "authorName"),
                authorPush = str(data, "authorPush"),
                authorAvatarVersion = str(data, "authorAvatarVersion"),
            ),
            data,
        ))
        // The insertion is reported at the last message position, ahead of any pending bubble.
        if (notify) notifyItemInserted(items.size - 1)
        return true
    }

    // translated and sentBy only fill empty values; status applies only to outbound rows whose
    // rank does not drop. Ranks: read 4, delivered 3, sent 2, pending 1, anything else 0. So
    // "sent" after "delivered" is dropped, "read" is taken. Revoked or unknown rows, or no usable
    // field, return false.
    fun applyPatch(data: JSONObject): Boolean {
        val key = data.optString("msgKey")
        if (key.isEmpty()) return false
        val fields = data.optJSONObject("fields") ?: return false
        val tr = cleanString(fields, "translated")
        val status = cleanString(fields, "status")
        val sentBy = cleanString(fields, "sentBy")
        if (tr.isEmpty() && status.isEmpty() && sentBy.isEmpty()) return false
        val idx = items.indexOfFirst { it.msgKey == key }
        if (idx < 0) return false
        if (items[idx].revoked) return false
        var changed = false
        if (tr.isNotEmpty() && items[idx].translated.isEmpty()) {
            items[idx].translated = tr
            changed = true
        }
        // An unknown status (rank 0) can replace only an empty or unknown tick.
        if (status.isNotEmpty() && items[idx].direction == "out" &&
            tickRank(status) >= tickRank(items[idx].tick) && items[idx].tick != status) {
            items[idx].tick = status
            changed = true
        }
        if (sentBy.isNotEmpty() && items[idx].sentBy.isEmpty()) {
            items[idx].sentBy = sentBy
            changed = true
        }
        if (changed) notifyItemChanged(idx)
        return changed
    }

    // Accepts only a positive editedAt newer than the stored one, on a known unrevoked row, so
    // stale or duplicate edits are dropped. The copy clears translated so the old translation is
    // not shown under the new text. The raw row is cloned through its string form, updated, and
    // stripped of translated, so cacheRows writes the edited version.
    @Throws(JSONException::class)
    fun applyEdit(msgKey: String, text: String, editedAt: Long): Boolean {
        if (msgKey.isEmpty() || editedAt <= 0L) return false
        val idx = items.indexOfFirst { it.msgKey == msgKey }
        if (idx < 0) return false
        if (items[idx].revoked) return false
        if (editedAt <= items[idx].editedAt) return false
        items[idx] = items[idx].copy(text = text, translated = "", editedAt = editedAt)
        val raw = rawByKey[msgKey]
        if (raw != null) {
            rawByKey[msgKey] = JSONObject(raw.toString()).put("text", text).put("editedAt", editedAt).apply {
                remove("translated")
            }
        }
        notifyItemChanged(idx)
        return true
    }

    /** 末尾 [tail] 条非快照行, 供本地缓存。 */
    fun cacheRows(tail: Int): JSONArray {
        // A negative tail is treated as zero. Provisional and keyless rows are left out; the rest
        // keep timeline order.
        val rows = items.filter { it.msgKey.isNotEmpty() && !it.provisional }.takeLast(maxOf(0, tail))
        val out = JSONArray()
        for (m in rows) {
            val raw = rawByKey[m.msgKey]
            val o = when {
                // A revoked row is cached without its raw JSON, so its former text is not written.
                // Rows without raw JSON keep only direction and text.
                m.revoked -> JSONObject().put("direction", m.direction).put("revoked", true)
                raw != null -> JSONObject(raw.toString())
                else -> JSONObject().put("direction", m.direction).put("text", m.text)
            }
            // Local state is written over the raw copy. Because mediaType comes from the inferred
            // value, the cached row carries an explicit type even when inferMediaFromText is off.
            o.put("msgKey", m.msgKey)
            o.put("at", m.at)
            // A translation is cached only with the text it belongs to.
            if (m.translated.isNotEmpty() && cleanString(o, "text") == m.text) {
                o.put("translated", m.translated)
            }
            if (m.tick.isNotEmpty()) o.put("status", m.tick)
            if (m.mediaType.isNotEmpty()) o.put("mediaType", m.mediaType)
            if (m.sentBy.isNotEmpty()) o.put("sentBy", m.sentBy)
            if (m.editedAt > 0L) o.put("editedAt", m.editedAt)
            // Author fields are written only with an authorKey, the same check bindMsg uses to
            // show group authors.
            if (m.authorKey.isNotEmpty()) {
                o.put("authorKey", m.authorKey)
                if (m.authorName.isNotEmpty()) o.put("authorName", m.authorName)
                if (m.authorPush.isNotEmpty()) o.put("authorPush", m.authorPush)
                if (m.authorAvatarVersion.isNotEmpty()) o.put("authorAvatarVersion", m.authorAvatarVersion)
            }
            out.put(o)
        }
        return out
    }

    // items is time-ordered, so this is the newest key, or "" when no row has one.
    fun latestMsgKey(): String = items.lastOrNull { it.msgKey.isNotEmpty() }?.msgKey ?: ""

    // 优先取最早的非快照行, 没有再取任意最早一行。
    fun earliestMsgKey(): String =
        items.firstOrNull { it.msgKey.isNotEmpty() && !it.provisional }?.msgKey
            ?: items.firstOrNull { it.msgKey.isNotEmpty() }?.msgKey
            ?: ""

    // Rebuilds seenKeys so confirmed copies of the removed keys can be added again; returns how
    // many went, and skips the refresh when none did.
    fun purgeProvisional(): Int {
        val count = items.count { it.provisional }
        if (count == 0) return 0
        items.removeAll { it.provisional }
        seenKeys.clear()
        items.forEach { if (it.msgKey.isNotEmpty()) seenKeys.add(it.msgKey) }
        notifyDataSetChanged()
        return count
    }

    // Pending positions and beyond return "".
    fun msgKeyAt(position: Int): String = items.getOrNull(position)?.msgKey ?: ""

    // An empty key returns -1 rather than matching a keyless row; pending bubbles are never found
    // here.
    fun indexOfKey(msgKey: String): Int {
        if (msgKey.isEmpty()) return -1
        return items.indexOfFirst { it.msgKey == msgKey }
    }

    // Keyed image and video rows in timeline order, each with its key and whether it is a video.
    fun mediaItems(): List<MediaViewer.Item> =
        items.filter { (it.mediaType == "image" || it.mediaType == "video") && it.msgKey.isNotEmpty() }
            .map { MediaViewer.Item(it.msgKey, it.mediaType == "video") }

    // An unknown key or an already revoked row returns false, so repeated revocations redraw
    // nothing.
    fun markRevoked(msgKey: String): Boolean {
        val idx = indexOfKey(msgKey)
        if (idx >= 0 && !items[idx].revoked) {
            items[idx] = placeholderOf(items[idx])
            notifyItemChanged(idx)
            return true
        }
        return false
    }

    // The key is recorded before the lookup, so a message deleted before it arrives is still
    // blocked from every later merge.
    fun removeByKey(msgKey: String): Boolean {
        if (msgKey.isEmpty()) return false
        deletedKeys.add(msgKey)
        val idx = indexOfKey(msgKey)
        if (idx < 0) return false
        items.removeAt(idx)
        seenKeys.remove(msgKey)
        rawByKey.remove(msgKey)
        notifyItemRemoved(idx)
        return true
    }

    /** 并入更早的一页; 已显示的行只更新时间与撤回状态。 */
    fun prependBubbles(rows: JSONArray?): Int {
        // Merges an older page. New keys are collected; known keys only get their time corrected
        // and a revocation applied. status is not read for new rows here, so their tick starts
        // empty.
        if (rows == null) return 0
        val added = ArrayList<Msg>()
        var changed = false
        for (i in 0 until rows.length()) {
            val data = rows.optJSONObject(i) ?: continue
            if (!hasRenderableContent(data)) continue
            val key = data.optString("msgKey")
            if (key.isEmpty() || key in deletedKeys) continue
            if (TimeFmt.epoch(cleanString(data, "at")) == Long.MAX_VALUE) continue
            // seenKeys.add both tests and registers, so a key repeated within the page is treated
            // as known on its second appearance.
            if (!seenKeys.add(key)) {
                val at = cleanString(data, "at")
                val idx = items.indexOfFirst { it.msgKey == key }
                // A corrected time can move the row, which is why the list is resorted even when
                // nothing new was added.
                if (idx >= 0 && at.isNotEmpty() && items[idx].at != at) {
                    items[idx].at = at
                    items[idx].atMs = TimeFmt.epoch(at)
                    changed = true
                }
                if (idx >= 0 && revokedOf(data) && !items[idx].revoked) {
                    items[idx] = placeholderOf(items[idx])
                    changed = true
                }
                continue
            }
            rawByKey[key] = data
            added.add(orPlaceholder(
                Msg(
                    direction = if (data.optString("direction") == "out") "out" else "in",
                    text = cleanString(data, "text"),
                    translated = cleanString(data, "translated"),
                    at = cleanString(data, "at"), msgKey = key,
                    mediaType = mediaKindOf(data),
                    quotedText = quotedOf(data).text,
                    quotedAuthor = quotedOf(data).author,
                    quotedMsgKey = quotedOf(data).msgKey,
                    quotedMediaType = quotedOf(data).mediaType,
                    durationSec = data.optInt("duration", 0),
                    sizeBytes = data.optLong("size", 0L),
                    editedAt = editedAtOf(data),
                    fileName = data.optString("fileName", ""),
                    sentBy = cleanString(data, "sentBy"),
                    authorKey = str(data, "authorKey"),
                    authorName = str(data, "authorName"),
                    authorPush = str(data, "authorPush"),
                    authorAvatarVersion = str(data, "authorAvatarVersion"),
                ),
                data,
            ))
        }
        // With only existing rows changed, the list is still resorted and redrawn but 0 is
        // returned.
        if (added.isEmpty() && !changed) return 0
        items.addAll(0, added)
        sortByTime()
        notifyDataSetChanged()
        return added.size
    }

    /** 切换正在播放的语音; 刷新新旧两条(含引用它们的气泡)。 */
    fun setPlayingVoice(msgKey: String) {
        // The same key is a no-op and "" stops the indicator. Rows whose key or quotedMsgKey
        // equals the old or new key are refreshed, so quote icons switch too.
        if (playingVoiceKey == msgKey) return
        val prev = playingVoiceKey
        playingVoiceKey = msgKey
        for (k in listOf(prev, msgKey).filter { it.isNotEmpty() }) {
            items.forEachIndexed { i, m ->
                if (m.msgKey == k || m.quotedMsgKey == k) notifyItemChanged(i)
            }
        }
    }

    // Rebinds the row with this key and every row quoting it.
    fun refreshMedia(msgKey: String) {
        if (msgKey.isEmpty()) return
        items.forEachIndexed { i, m ->
            if (m.msgKey == msgKey || m.quotedMsgKey == msgKey) notifyItemChanged(i)
        }
    }

    // Scans only the last pageSize rows. Example: 120 rows and pageSize 50 check indices 70 to
    // 119; a pageSize of 0 or less returns false.
    fun inLatestPage(msgKey: String, pageSize: Int): Boolean {
        if (msgKey.isEmpty()) return false
        for (i in maxOf(0, items.size - pageSize) until items.size) {
            if (items[i].msgKey == msgKey) return true
        }
        return false
    }

    // An empty text keeps the old one, but translated is always set, so an empty value clears the
    // old translation. Revoked or unknown rows are left alone.
    fun applyVoiceText(msgKey: String, text: String, translated: String): Boolean {
        if (msgKey.isEmpty()) return false
        val idx = items.indexOfFirst { it.msgKey == msgKey }
        if (idx >= 0 && !items[idx].revoked) {
            val old = items[idx]
            items[idx] = old.copy(text = if (text.isNotEmpty()) text else old.text).apply {
                this.translated = translated
                tick = old.tick
                quotedText = old.quotedText
                quotedAuthor = old.quotedAuthor
                quotedMsgKey = old.quotedMsgKey
                quotedMediaType = old.quotedMediaType
                durationSec = old.durationSec
                sizeBytes = old.sizeBytes
            }
            notifyItemChanged(idx)
            return true
        }
        return false
    }

    /** 去掉开头的 [视频]/[图片]/[照片] 占位后 trim。 */
    private fun stripMediaPlaceholder(text: String): String {
        // Removes at most one placeholder. "[图片] sunset" gives "sunset", "[视频]" alone gives "",
        // and "[文件] a.pdf" comes back unchanged.
        val t = text.trim()
        for (ph in arrayOf("[视频]", "[图片]", "[照片]")) {
            if (t == ph) return ""
            if (t.startsWith(ph)) return t.removePrefix(ph).trim()
        }
        return t
    }

    /**
     * 媒体气泡正文: 去占位后的说明文字; 没有则用时长/大小; 仍没有时,
     * 原文带占位则为空, 否则用原文。
     */
    private fun mediaCaption(msg: Msg): String {
        // Example: text "[视频]" with durationSec 75 gives "1:15"; with no duration or size it gives
        // "". A plain caption returns at the first step, so the last branch sees only blank text,
        // returned as it is.
        val t = msg.text.trim()
        val stripped = stripMediaPlaceholder(t)
        if (stripped.isNotEmpty()) return stripped

        val media = formatMediaMeta(msg.durationSec, msg.sizeBytes)
        if (media.isNotEmpty()) return media

        val hadPlaceholder = stripped != t
        return if (hadPlaceholder) "" else msg.text
    }

    /** 文档占位 "[文件] 名称 大小 说明" → (名称, 说明)。 */
    private fun splitFilePlaceholder(text: String): Pair<String, String> {
        // Text without the document prefix becomes ("", text), all caption. A body without a size
        // token becomes (body, ""). Otherwise the name ends where the token starts and the caption
        // follows it.
        val t = text.trim()
        if (!t.startsWith("[文件]")) return "" to t
        val body = t.removePrefix("[文件]").trim()
        val m = FILE_SIZE_SEP.find(body) ?: return body to ""
        return body.substring(0, m.range.first).trim() to body.substring(m.range.last + 1).trim()
    }

    // A blank fileName counts as missing.
    private fun fileNameOf(msg: Msg): String {
        if (msg.fileName.isNotBlank()) return msg.fileName
        // 无 fileName 时从正文占位解析
        return splitFilePlaceholder(msg.text).first
    }

    // Duration 75 gives "1:15", 3725 gives "1:02:05". 2048 bytes give "2 KB" and 1572864 give "1.5
    // MB"; below 1 MB the size rounds to whole KB. Locale.US keeps the dot decimal separator that
    // FILE_SIZE_SEP and LEGACY_META_SHAPE accept. Non-positive inputs add nothing.
    private fun formatMediaMeta(durationSec: Int, sizeBytes: Long): String {
        val parts = ArrayList<String>(2)
        if (durationSec > 0) {
            val h = durationSec / 3600
            val m = durationSec % 3600 / 60
            val s = durationSec % 60
            parts.add(if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%d:%02d", m, s))
        }
        if (sizeBytes > 0) {
            val kb = sizeBytes / 1024.0
            val mb = kb / 1024.0
            parts.add(if (mb >= 1.0) String.format(Locale.US, "%.1f MB", mb) else String.format(Locale.US, "%.0f KB", kb))
        }
        return parts.joinToString(" · ")
    }

    // Runs last in bindMsg. For a normal row it only undoes what a recycled revoked row left: the
    // icon and grey text color. A revoked row gets the notice, then the time after an em space at
    // 9.5sp, a tinted icon, and hidden translation, divider and meta, since the time is in the
    // label.
    private fun bindRevoked(holder: Holder, msg: Msg, time: String) {
        val ctx = holder.itemView.context
        val mine = msg.direction == "out"
        if (!msg.revoked) {
            holder.text.setCompoundDrawablesRelative(null, null, null, null)
            holder.text.setTextColor(ctx.getColor(R.color.lw_bubble_original))
            return
        }
        val dm = ctx.resources.displayMetrics
        val color = ctx.getColor(if (mine) R.color.lw_bubble_out_ink_3 else R.color.lw_ink_3)
        val label = SpannableStringBuilder(ctx.getString(if (mine) R.string.msg_revoked_out else R.string.msg_revoked_in))
        if (time.isNotEmpty()) {
            val start = label.length
            label.append("\u2003").append(time)
            label.setSpan(
                AbsoluteSizeSpan(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9.5f, dm).toInt()),
                start, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        holder.text.text = label
        holder.text.setTextColor(color)
        val icon = ctx.getDrawable(R.drawable.ic_msg_revoked)?.mutate()?.apply { setTint(color) }
        holder.text.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
        holder.text.compoundDrawablePadding = (5 * dm.density).toInt()
        holder.text.visibility = View.VISIBLE
        holder.translated.visibility = View.GONE
        holder.trDivider.visibility = View.GONE
        holder.meta.visibility = View.GONE
    }

    /**
     * 长按菜单: 复制(有可复制文本)、回复、语音翻译、删除; 撤回行只剩删除。
     */
    private fun showMsgMenu(anchor: View, msg: Msg, copyText: String) {
        // Delete needs a key, deleteAllowed and deletableOf(msg), which is false until replaced,
        // so no delete is offered by default. A revoked row gets at most delete. Otherwise the
        // order is copy, reply, voice translation, delete; this local list is separate from the
        // adapter's items.
        val ctx = anchor.context
        val deleteItem = if (msg.msgKey.isEmpty() || !deleteAllowed || !deletableOf(msg)) {
            null
        } else {
            ctx.getString(R.string.msg_delete_action) to { onMsgDelete(msg) }
        }
        if (msg.revoked) {
            MsgMenuPopup.show(anchor, listOfNotNull(deleteItem))
            return
        }
        val items = ArrayList<Pair<String, () -> Unit>>()
        if (copyText.isNotBlank()) {
            items.add(ctx.getString(R.string.copy_action) to {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText(null, copyText))
            })
        }
        if (msg.msgKey.isNotEmpty() && replyAllowed) {
            items.add(ctx.getString(R.string.reply_action) to { onMsgReply(msg) })
        }
        if (msg.mediaType == "audio" && msg.msgKey.isNotEmpty()) {
            items.add(ctx.getString(R.string.voice_translate_action) to {
                onVoiceTranslate(anchor, accountId, msg.msgKey)
            })
        }
        if (deleteItem != null) items.add(deleteItem)
        MsgMenuPopup.show(anchor, items)
    }

    // replyAllowed reads as its stored value AND replyCap, so setting it true while replyCap is
    // false still hides reply.
    var replyCap = true
    var replyAllowed: Boolean = true
        get() = field && replyCap
        set(value) { field = value }

    var deleteAllowed = true
    var deletableOf: (Msg) -> Boolean = { false }

    // The popup anchors on the bubble whichever child was pressed, and the long press is consumed.
    private fun bindMsgMenu(view: View, holder: Holder, msg: Msg, copyText: String) {
        view.setOnLongClickListener {
            // 菜单总是锚在气泡上
            showMsgMenu(holder.bubble, msg, copyText)
            true
        }
    }

    /** 发送中气泡按出站文本气泡渲染, meta 显示发送状态。 */
    private fun bindPending(holder: Holder, p: Pending) {
        // The pending text is drawn as an outbound Msg with an empty key, which disables media,
        // voice and document actions in bindMsg and leaves the time empty. p.source goes into
        // translated, shown as a second line only when it differs. The menu long presses bindMsg
        // installs are cleared below.
        val q = p.quoted
        bindMsg(holder, Msg(
            direction = "out", text = p.text, translated = p.source, at = "", msgKey = "",
            quotedText = q?.optString("text") ?: "",
            quotedAuthor = q?.optString("author") ?: "",
            quotedMsgKey = q?.optString("msgKey") ?: "",
            quotedMediaType = q?.optString("mediaType") ?: "",
        ))
        val ctx = holder.itemView.context
        // Failed: the meta line turns into red retry text with a reason, and tapping the bubble
        // retries with the current taskId.
        if (p.failed) {
            // 失败: 红字重试提示 + 原因, 点气泡重试。
            val reason = p.note.ifEmpty { ctx.getString(R.string.msg_send_failed_unknown) }
            holder.meta.text = SpannableString(ctx.getString(R.string.msg_send_retry) + " · " + reason).apply {
                setSpan(ForegroundColorSpan(ctx.getColor(R.color.lw_danger)), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            holder.bubble.setOnClickListener { onRetrySend(p.taskId) }
        } else {
            // Not failed: slow shows the pending glyph with a grey hint; otherwise the pending
            // tick, or nothing when Ticks.span returns null.
            holder.meta.text = if (p.slow) {
                SpannableString(Ticks.glyph("pending") + " " + ctx.getString(R.string.msg_pending_slow))
                    .apply { setSpan(ForegroundColorSpan(ctx.getColor(R.color.lw_ink_3)), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
            } else Ticks.span(ctx, "pending") ?: ""
            holder.bubble.setOnClickListener(null)
        }
        holder.meta.visibility = View.VISIBLE
        // 发送中气泡不出消息菜单; 未失败时长按交给 onPendingHold。
        holder.bubble.setOnLongClickListener(null)
        // These are the three views bindMsg gave message-menu long presses.
        holder.text.setOnLongClickListener(null)
        holder.translated.setOnLongClickListener(null)
        if (!p.failed) {
            // Only bubbles not marked failed forward a long press with their taskId.
            val hold = View.OnLongClickListener { onPendingHold(p.taskId); true }
            holder.bubble.setOnLongClickListener(hold)
            holder.text.setOnLongClickListener(hold)
            holder.translated.setOnLongClickListener(hold)
        }
    }

    // Pending positions use the outbound layout.
    override fun getItemViewType(position: Int): Int =
        if (position >= items.size) TYPE_OUT else if (items[position].direction == "out") TYPE_OUT else TYPE_IN

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layout = if (viewType == TYPE_OUT) R.layout.item_msg_out else R.layout.item_msg_in
        val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return Holder(v)
    }

    // Every pending position calculation relies on this split.
    override fun getItemCount(): Int = items.size + pending.size

    // Positions at or past items.size map to pending[position - items.size].
    override fun onBindViewHolder(holder: Holder, position: Int) {
        if (position >= items.size) {
            bindPending(holder, pending[position - items.size])
            return
        }
        val m = items[position]
        bindMsg(holder, m)
    }

    private fun bindMsg(holder: Holder, m: Msg) {
        // Holder 复用: 先清掉上一条留下的点击
        holder.bubble.setOnClickListener(null)
        // Holders are reused, so handlers and clickability from the previous row are reset first.
        holder.bubble.isClickable = false
        // 入站且带作者(群成员)时在气泡上方显示名字
        val showName = m.direction != "out" && m.authorKey.isNotEmpty()
        // Name and "~" push name joined by an en space, empty parts left out: name "" with push
        // "P" gives "~P".
        val authorLabel = if (showName) {
            listOf(m.authorName, if (m.authorPush.isEmpty()) "" else "~${m.authorPush}")
                .filter { it.isNotEmpty() }.joinToString("\u2002")
        } else ""
        holder.author?.text = authorLabel
        holder.author?.visibility = if (authorLabel.isEmpty()) View.GONE else View.VISIBLE
        // Rebuilt on each bind, which also restores the background a sticker row cleared.
        holder.applyBubbleShape(m.direction == "out", authorLabel.isNotEmpty())
        // 头像: 出站=自己, 群成员=作者, 否则=对端。名字以 "+" 或数字开头时改用 push 名。
        val mine = m.direction == "out"
        // A group member whose authorName starts with "+" or a digit is lettered by push name when
        // one exists: "+12" with push "M" gives "M".
        val name = when {
            mine -> selfName
            showName -> if (m.authorPush.isNotEmpty() && (m.authorName.startsWith("+") ||
                m.authorName.firstOrNull()?.isDigit() == true)) m.authorPush else m.authorName
            else -> contactTitle
        }
        // stable picks whose avatar loads. The letter color for own messages depends on accountId
        // alone; others mix in stable, so members get distinct colors.
        val stable = if (mine) "@self" else if (showName) m.authorKey else contactKey
        val colorKey = (if (mine) accountId else accountId + stable)
        // An empty name falls back to "号" for own messages and "?" otherwise.
        holder.avatarText.text = name.firstOrNull()?.toString() ?: if (mine) "号" else "?"
        holder.avatarText.background = GradientDrawable().apply {
            cornerRadius = 10f * holder.avatarText.resources.displayMetrics.density
            setColor(AvatarLoader.letterColor(colorKey))
        }
        AvatarLoader.load(holder.avatarImage, accountId, stable,
            if (mine) selfAvatarVersion else if (showName) m.authorAvatarVersion else contactAvatarVersion)
        if (m.quotedText.isNotEmpty()) {
            // 被引用的入站群成员消息在本地时, 作者名取本地行
            val source = if (m.quotedMsgKey.isNotEmpty()) items.firstOrNull { it.msgKey == m.quotedMsgKey } else null
            // The quoted author comes from the local row when it is a named inbound group message,
            // otherwise from the quote itself.
            val reply = source?.takeIf { it.direction != "out" && it.authorKey.isNotEmpty() && it.authorName.isNotEmpty() }
            val author = reply?.authorName ?: m.quotedAuthor
            holder.quotedWrap.visibility = View.VISIBLE
            holder.quotedAuthor.visibility = if (author.isEmpty()) View.GONE else View.VISIBLE
            holder.quotedAuthor.text = author
            holder.quotedText.text = m.quotedText
            val srcKey = m.quotedMsgKey
            // Without a quoted key the quote shows text only and is not clickable.
            val mt = if (srcKey.isEmpty()) "" else m.quotedMediaType
            when (mt) {
                "image", "video", "audio" -> {
                    holder.quotedMedia.visibility = View.VISIBLE
                    if (mt == "audio") {
                        // Audio quotes show a voice background with a play or stop icon by
                        // playingVoiceKey; image and video quotes load a thumbnail, video adding a
                        // play icon.
                        holder.quotedThumb.tag = ""
                        holder.quotedThumb.setImageDrawable(null)
                        holder.quotedThumb.setBackgroundResource(R.drawable.bg_quoted_voice)
                        holder.quotedMediaIcon.setImageResource(
                            if (srcKey == playingVoiceKey) R.drawable.ic_voice_stop else R.drawable.ic_play_white
                        )
                        holder.quotedMediaIcon.visibility = View.VISIBLE
                    } else if (mt == "video") {
                        holder.quotedThumb.setBackgroundResource(R.drawable.bg_quoted_media_dark)
                        holder.quotedThumb.setImageDrawable(null)
                        MediaLoader.load(holder.quotedThumb, accountId, srcKey, false)
                        holder.quotedMediaIcon.setImageResource(R.drawable.ic_play_white)
                        holder.quotedMediaIcon.visibility = View.VISIBLE
                    } else {
                        holder.quotedThumb.setBackgroundResource(R.drawable.bg_quoted_thumb)
                        holder.quotedThumb.setImageDrawable(null)
                        MediaLoader.load(holder.quotedThumb, accountId, srcKey, false)
                        holder.quotedMediaIcon.visibility = View.GONE
                    }
                    // A tap acts on the quoted message, not the one being drawn.
                    holder.quotedWrap.setOnClickListener {
                        when (mt) {
                            "video" -> onVideoPlay(accountId, srcKey)
                            "audio" -> onVoicePlay(accountId, srcKey)
                            else -> onImageView(accountId, srcKey)
                        }
                    }
                }
                else -> {
                    // Non-media quote: its media views are hidden and its click removed, so a
                    // recycled holder keeps no old quote handler.
                    holder.quotedThumb.tag = ""
                    holder.quotedMedia.visibility = View.GONE
                    holder.quotedMediaIcon.visibility = View.GONE
                    holder.quotedWrap.setOnClickListener(null); holder.quotedWrap.isClickable = false
                }
            }
        } else {
            holder.quotedWrap.visibility = View.GONE
        }
        // These four kinds need a msgKey, so pending bubbles never show them.
        val isImg = m.mediaType == "image" && m.msgKey.isNotEmpty()
        val isVideo = m.mediaType == "video" && m.msgKey.isNotEmpty()
        val isSticker = m.mediaType == "sticker" && m.msgKey.isNotEmpty()
        val isVoice = m.mediaType == "audio" && m.msgKey.isNotEmpty()
        if (isVoice) {
            holder.voiceWrap.visibility = View.VISIBLE
            // durationSec 12 adds the seconds with a double prime; zero or less omits them.
            holder.voiceDuration.text = if (m.durationSec > 0) "语音 ${m.durationSec}\u2033 · 长按可翻译" else "语音 · 长按可翻译"
            holder.voicePlay.setImageResource(
                if (m.msgKey.isNotEmpty() && m.msgKey == playingVoiceKey) R.drawable.ic_voice_stop else android.R.drawable.ic_media_play
            )
            val key = m.msgKey
            holder.voiceWrap.setOnClickListener { onVoicePlay(accountId, key) }
            // The voice control's menu copies nothing; copy text is set on the bubble below.
            bindMsgMenu(holder.voiceWrap, holder, m, "")
        } else {
            holder.voiceWrap.visibility = View.GONE
            holder.voiceWrap.setOnClickListener(null)
            holder.voiceWrap.setOnLongClickListener(null)
            holder.voiceWrap.setLongClickable(false)
        }
        // A document shows even without a key, but then tapping does nothing. The size line hides
        // when sizeBytes is 0 or less.
        val isFile = m.mediaType == "document"
        if (isFile) {
            holder.fileWrap.visibility = View.VISIBLE
            holder.fileName.text = fileNameOf(m).ifBlank { "文件" }
            val fsize = formatMediaMeta(0, m.sizeBytes)
            holder.fileSize.text = fsize
            holder.fileSize.visibility = if (fsize.isEmpty()) View.GONE else View.VISIBLE
            if (m.msgKey.isNotEmpty()) {
                val key = m.msgKey; val fname = fileNameOf(m); val sz = m.sizeBytes
                holder.fileWrap.setOnClickListener { onDocumentTap(key, fname, sz) }
            } else { holder.fileWrap.setOnClickListener(null); holder.fileWrap.isClickable = false }
            bindMsgMenu(holder.fileWrap, holder, m, "")
        } else {
            holder.fileWrap.visibility = View.GONE
            holder.fileWrap.setOnLongClickListener(null); holder.fileWrap.setLongClickable(false)
            holder.fileWrap.setOnClickListener(null); holder.fileWrap.isClickable = false
        }
        if (isSticker) {
            // 贴纸: 去掉气泡底, 固定方框内显示
            holder.bubble.setBackground(null)
            // Sticker: no bubble background and a square STICKER_BOX_DP box, 240 px at density
            // 2.0, fit-center. The image is cleared so a recycled holder's picture is not shown
            // while loading.
            holder.mediaWrap.visibility = View.VISIBLE
            holder.playBadge.visibility = View.GONE
            val box = (STICKER_BOX_DP * holder.itemView.resources.displayMetrics.density).toInt()
            holder.image.layoutParams = holder.image.layoutParams.apply { width = box; height = box }
            holder.image.scaleType = ImageView.ScaleType.FIT_CENTER
            holder.image.setBackgroundResource(0)
            holder.image.visibility = View.VISIBLE
            holder.image.setImageDrawable(null)
            val caption = if (m.text.isBlank()) "[贴纸]" else m.text
            val outbound = m.direction == "out"
            val hasAuthor = holder.author?.visibility == View.VISIBLE
            // On failure the callback restores the bubble and shows the text, or "[贴纸]" when
            // blank; outbound and hasAuthor are captured at bind time.
            MediaLoader.load(holder.image, accountId, m.msgKey, false) { ok ->
                // 贴纸图加载不到时: 恢复普通气泡, 以文字显示
                if (!ok) {
                    holder.applyBubbleShape(outbound, hasAuthor)
                    holder.mediaWrap.visibility = View.GONE
                    holder.text.text = caption
                    holder.text.visibility = View.VISIBLE
                }
            }
            holder.mediaWrap.setOnClickListener(null); holder.mediaWrap.isClickable = false
            holder.image.setOnClickListener(null); holder.image.isClickable = false
            bindMsgMenu(holder.mediaWrap, holder, m, "")
            bindMsgMenu(holder.image, holder, m, "")
        } else if (isImg || isVideo) {
            // A fixed 200 by 150 dp box with center crop; video adds the play badge and a
            // placeholder background.
            holder.mediaWrap.visibility = View.VISIBLE
            holder.playBadge.visibility = if (isVideo) View.VISIBLE else View.GONE
            val dp = holder.itemView.resources.displayMetrics.density
            holder.image.layoutParams = holder.image.layoutParams.apply {
                width = (200 * dp).toInt(); height = (150 * dp).toInt()
            }
            // The layout's scaling, which a sticker row may have left as fit-center.
            holder.image.scaleType = ImageView.ScaleType.CENTER_CROP
            holder.image.setBackgroundResource(
                if (isVideo) R.drawable.bg_video_placeholder else 0,
            )
            holder.image.visibility = View.VISIBLE
            holder.image.setImageDrawable(null)
            MediaLoader.load(holder.image, accountId, m.msgKey)
            val key = m.msgKey
            val click = View.OnClickListener {
                if (isVideo) onVideoPlay(accountId, key) else if (isImg) onImageView(accountId, key)
            }
            holder.mediaWrap.setOnClickListener(click); holder.image.setOnClickListener(click)
            bindMsgMenu(holder.mediaWrap, holder, m, "")
            bindMsgMenu(holder.image, holder, m, "")
        } else {
            // Listeners, background and tag are cleared so recycled holders do not keep them.
            holder.mediaWrap.visibility = View.GONE
            holder.mediaWrap.setOnClickListener(null); holder.image.setOnClickListener(null)
            holder.mediaWrap.setOnLongClickListener(null); holder.mediaWrap.setLongClickable(false)
            holder.image.setOnLongClickListener(null); holder.image.setLongClickable(false)
            holder.image.setBackgroundResource(0); holder.image.tag = ""
        }
        // 正文: 贴纸为空; 图片/视频用说明文字; "[语音]" 开头的语音为空; 文档取占位后的说明。
        val text = if (isSticker) "" else when {
            // Voice bodies that are only the "[语音]" placeholder are hidden; documents keep only
            // the caption after name and size.
            isImg || isVideo -> mediaCaption(m)
            isVoice -> {
                if (m.text.trim().startsWith("[语音]")) "" else m.text
            }
            isFile -> splitFilePlaceholder(m.text).second
            else -> m.text
        }
        holder.text.text = text
        holder.text.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        // 媒体正文只是时长/大小时, 不显示译文也不可复制
        val isMedMeta = (isImg || isVideo) &&
            (text == formatMediaMeta(m.durationSec, m.sizeBytes) || LEGACY_META_SHAPE.matches(text.trim()))
        // isMedMeta means an image or video body is only duration or size, as formatMediaMeta now
        // writes it or in the older shape, such as "12秒"; such text is neither translated nor
        // copied.
        var trRaw = m.translated
        if (isImg || isVideo) trRaw = stripMediaPlaceholder(trRaw)
        // Shown only when different from the body and not meta-only media or a sticker; "[图片]
        // hello" compares as "hello".
        val tr = if (trRaw.isNotEmpty() && trRaw != text && !isMedMeta && !isSticker) {
            trRaw
        } else null
        if (tr != null) {
            holder.translated.text = tr
            holder.translated.visibility = View.VISIBLE
        } else {
            holder.translated.visibility = View.GONE
        }
        // 语音无译文时, 转写正文放到译文位
        if (isVoice && holder.translated.visibility == View.GONE && text.isNotEmpty()) {
            // A voice transcription with no translation moves into the second line.
            holder.translated.text = text
            holder.translated.visibility = View.VISIBLE; holder.text.visibility = View.GONE
        }
        // The divider shows exactly when the second line does.
        holder.trDivider.visibility = holder.translated.visibility
        val copyText = if (isMedMeta) "" else text
        bindMsgMenu(holder.bubble, holder, m, copyText)
        bindMsgMenu(holder.text, holder, m, copyText)
        // Long press on the second line copies what it shows, a translation or a transcription.
        bindMsgMenu(holder.translated, holder, m, if (holder.translated.visibility == View.VISIBLE) holder.translated.text.toString() else "")
        val ctx = holder.itemView.context
        val t = TimeFmt.short(m.at)
        // 已编辑时在时间前加"已编辑"标签; 无时间时只留标签。
        val timeText = when {
            // editedAt 0 shows just the time; edited without a time shows only the label;
            // otherwise the label, a space, then the time.
            m.editedAt <= 0L -> t
            t.isEmpty() -> ctx.getString(R.string.msg_edited)
            else -> "${ctx.getString(R.string.msg_edited)} $t"
        }
        // Ticks only on outbound rows; when Ticks.span returns null, meta is only the time text.
        val tick: CharSequence? = if (m.direction == "out") Ticks.span(ctx, m.tick) else null
        val meta: CharSequence = if (tick != null) {
            SpannableStringBuilder(if (timeText.isNotEmpty()) "$timeText " else "").append(tick)
        } else {
            timeText
        }
        // The AI mark needs an outbound row with sentBy exactly "ai"; meta hides when empty.
        holder.meta.text = if (m.direction == "out" && m.sentBy == "ai") aiMarked(ctx, meta) else meta
        holder.meta.visibility = if (holder.meta.text.isEmpty()) View.GONE else View.VISIBLE

        // Applied last so its label, colors and hidden views override everything above.
        bindRevoked(holder, m, t)
    }

    /** 在 meta 前加『AI』角标。 */
    private fun aiMarked(ctx: Context, tail: CharSequence): CharSequence {
        // The chip span covers "AI" and the space separates it from the meta; without the drawable
        // the meta returns unchanged.
        val chip = ctx.getDrawable(R.drawable.ic_ai_mark) ?: return tail
        return SpannableStringBuilder("AI ").apply {
            setSpan(AiMarkSpan(chip), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            append(tail)
        }
    }

    // One holder serves both layouts. author is nullable since findViewById returns null when a
    // layout lacks the view. The quote thumbnail is set to clip to its outline once, at creation.
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val avatarText: TextView = view.findViewById(R.id.text_msg_avatar)
        val avatarImage: ImageView = view.findViewById(R.id.img_msg_avatar)
        val bubble: View = view.findViewById(R.id.bubble_wrap)
        val author: TextView? = view.findViewById(R.id.text_msg_author)
        val mediaWrap: View = view.findViewById(R.id.media_wrap)
        val image: ImageView = view.findViewById(R.id.image_media)
        val playBadge: View = view.findViewById(R.id.video_play_badge)
        val fileWrap: View = view.findViewById(R.id.file_wrap)
        val fileName: TextView = view.findViewById(R.id.file_name)
        val fileSize: TextView = view.findViewById(R.id.file_size)
        val voiceWrap: View = view.findViewById(R.id.voice_wrap)
        val voicePlay: ImageView = view.findViewById(R.id.voice_play)
        val voiceDuration: TextView = view.findViewById(R.id.voice_duration)
        val text: TextView = view.findViewById(R.id.text_body)
        val translated: TextView = view.findViewById(R.id.text_translated)
        val trDivider: View = view.findViewById(R.id.divider_translate)
        val meta: TextView = view.findViewById(R.id.text_meta)
        val quotedWrap: View = view.findViewById(R.id.quoted_wrap)
        val quotedAuthor: TextView = view.findViewById(R.id.quoted_author)
        val quotedText: TextView = view.findViewById(R.id.quoted_text)
        val quotedMedia: View = view.findViewById(R.id.quoted_media)
        val quotedMediaIcon: ImageView = view.findViewById(R.id.quoted_media_icon)
        val quotedThumb: ImageView = view.findViewById<ImageView>(R.id.quoted_thumb).apply { clipToOutline = true }

        /**
         * 按方向铺气泡底; [nameAbove]=气泡上方有作者名。
         */
        fun applyBubbleShape(isOut: Boolean, nameAbove: Boolean = false) {
            // At density 2.0: 36 px on the tail side, 24 px on the other, 18 px top, 14 px bottom;
            // outbound puts the wide side at the end.
            val ctx = bubble.context
            bubble.background = BubbleDrawable(ctx, isOut,
                if (isOut) R.color.lw_bubble_out else R.color.lw_bubble_in,
                if (isOut) R.color.lw_bubble_out_line else R.color.lw_line, nameAbove)
            // 尖角一侧内边距 18dp, 另一侧 12dp; 上 9dp 下 7dp
            val d = ctx.resources.displayMetrics.density
            val thin = (12 * d).toInt(); val wide = (18 * d).toInt()
            bubble.setPadding(if (isOut) thin else wide, (9 * d).toInt(),
                              if (isOut) wide else thin, (7 * d).toInt())
        }
    }

    // TYPE_IN and TYPE_OUT pick the layout. LEGACY_META_SHAPE matches a body of seconds, clock or
    // size tokens separated by spaces or "·", case-insensitively.
    companion object {
        private const val STICKER_BOX_DP = 120

        private const val TYPE_IN = 0
        private const val TYPE_OUT = 1

        // 旧数据里只含时长/大小的媒体正文
        private val LEGACY_META_SHAPE = Regex(
            "^(?:\\d+秒|\\d+:\\d{2}(?::\\d{2})?|\\d+(?:[.,]\\d+)?\\s?(?:B|KB|MB|GB))" +
                "(?:[\\s·]+(?:\\d+秒|\\d+:\\d{2}(?::\\d{2})?|\\d+(?:[.,]\\d+)?\\s?(?:B|KB|MB|GB)))*$",
            RegexOption.IGNORE_CASE,
        )
    }
}
