/*
 * Chat-list adapter that parses server rows into Row, keeps them ordered, and shows a filtered
 * subset. setFromJson, resort, applyCompose and applyInbound all replace the full list `all`, and
 * every path ends in refilter. refilter rebuilds `shown` from the platform, tag and query filters
 * and calls notifyDataSetChanged. The lambdas passed to the constructor supply per-row local state
 * (pins, unread, mute, tags, account info), and both ordering and binding read them at call time.
 */
package com.selrovel.scrm

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject

/**
 * 聊天列表（主列表与已归档页共用）：行来自 /rt/app/chats 的 chats 数组，字段名即 [Row] 的字段名，
 * `at` 为最后一条消息的 ISO 时间。排序：置顶在前（账号顺序 → pinRank），其余最新在前。
 */
class ChatsAdapter(
    /** 搜索词（标题 / contactKey / 预览里含即算命中，不分大小写）；空 = 不过滤。 */
    private var query: String = "",
    private val accountName: (String) -> String = ChatsAdapterEmptyString,
    private val accountPhone: (String) -> String = ChatsAdapterBlankString,
    private val accountOnline: (String) -> Boolean = ChatsAdapterAlwaysTrue,
    /** 本地置顶（pin_local）；服务端置顶看行自身的 serverPinned。 */
    private val pinnedLocal: (Row) -> Boolean = ChatsAdapterFalseRow,
    private val isUnread: (Row) -> Boolean = ChatsAdapterFalseRow,
    /** 本地未读数；负数 = 未知，此时用行自带的 unread。 */
    private val unreadCount: (Row) -> Int = ChatsAdapterZeroRow,
    private val isMuted: (Row) -> Boolean = ChatsAdapterFalseRow,
    private val tagsOf: (String, String) -> List<TagsRepo.TagDef>,
    private val onTap: (Row) -> Unit,
    private val onLongPress: (Row, View) -> Unit,
    private val snsOfAccount: (String) -> String = ChatsAdapterBlankString,
    private val showUnreadCount: (String) -> Boolean = ChatsAdapterTrueString,
    private val untitled: String = "",
    /** 账号顺序（置顶行按它分先后）。 */
    private val accountOrder: () -> List<String> = ChatsAdapterEmptyList,
    /** 本地取消了服务端的置顶。 */
    private val unpinnedLocal: (Row) -> Boolean = ChatsAdapterFalseRow,
) : RecyclerView.Adapter<ChatsAdapter.Holder>() {

    data class Row(
        val accountId: String,
        val contactKey: String,
        val contactTitle: String,
        val isContact: Boolean,
        val suggestedName: String?,
        val avatarVersion: String,
        val isGroup: Boolean?,
        val canCompose: Boolean?,
        val composeBlock: String?,
        val composeText: String?,
        val groupType: String?,
        val canDeleteOthers: Boolean?,
        val sendRights: String?,
        val atMs: Long,
        val pinned: Boolean,
        val pinRank: Int?,
        val sns: String = "",
        val at: String = "",
        val lastText: String = "",
        val lastDirection: String = "",
        val lastAuthor: String = "",
        val unread: Int = 0,
        val mentionsMe: Boolean = false,
        val archived: Boolean = false,
        /** 服务端置顶（行自身的 pinned）；[pinned] 是它与本地置顶合起来的排序用值。 */
        val serverPinned: Boolean = pinned,
    )

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val avatarText: TextView = view.findViewById(R.id.text_avatar)
        val avatar: ImageView = view.findViewById(R.id.img_avatar)
        val snsBadge: ImageView = view.findViewById(R.id.img_sns_badge)
        val title: TextView = view.findViewById(R.id.text_title)
        val muted: View = view.findViewById(R.id.icon_muted)
        val time: TextView = view.findViewById(R.id.text_time)
        val preview: TextView = view.findViewById(R.id.text_preview)
        val badge: TextView = view.findViewById(R.id.text_unread_badge)
        val dot: View = view.findViewById(R.id.view_unread)
        val via: TextView = view.findViewById(R.id.text_via)
        val archived: View = view.findViewById(R.id.text_chat_archived)
        val tags: LinearLayout = view.findViewById(R.id.strip_tags)
    }

    /**
     * Every parsed row in display order, before filtering. Only the ordering and update methods
     * replace it.
     */
    private var all: List<Row> = emptyList()
    /**
     * The filtered rows that getItemCount and onBindViewHolder read. It is rebuilt only by
     * refilter.
     */
    private var shown: List<Row> = emptyList()
    private var platform = ""
    private var tagId = ""

    /** 只显示该平台的行；"" = 全部。 */
    fun setPlatform(sns: String) {
        platform = sns
        refilter()
    }

    fun setQuery(q: String) {
        // The query is trimmed here and lowercased in refilter. For example, " Ann " matches a
        // title of "ANNA".
        query = q.trim()
        refilter()
    }

    /** 只显示打了该标签的行；"" = 不过滤。 */
    fun setTagFilter(id: String) {
        tagId = id
        refilter()
    }

    /** 当前显示的行（过滤后）。 */
    fun rows(): List<Row> = shown

    /** 全部行的未读数之和（不计过滤）。 */
    fun unreadTotal(): Int = all.sumOf { countOf(it) }

    /**
     * Rows that are not objects, or that lack accountId or contactKey, are skipped. Empty optional
     * strings become null, and pinRank is null when it is missing or JSON null. serverPinned takes
     * the parsed pinned value by default, and ordered then recomputes pinned.
     */
    fun setFromJson(rows: JSONArray) {
        val out = ArrayList<Row>()
        for (i in 0 until rows.length()) {
            val o = rows.optJSONObject(i) ?: continue
            val acc = o.optString("accountId")
            val key = o.optString("contactKey")
            if (acc.isEmpty() || key.isEmpty()) continue
            val at = o.optString("at")
            out += Row(
                acc, key, o.optString("contactTitle"), o.optBoolean("isContact", true),
                o.optString("suggestedName").ifEmpty { null }, o.optString("avatarVersion"),
                o.tristateBoolean("isGroup"), o.tristateBoolean("canCompose"),
                o.optString("composeBlock").ifEmpty { null }, o.optString("composeText").ifEmpty { null },
                o.optString("groupType").ifEmpty { null }, o.tristateBoolean("canDeleteOthers"),
                o.optString("sendRights").ifEmpty { null },
                // 没有时间的行排最后。
                TimeFmt.epoch(at).let { if (it == Long.MAX_VALUE) 0L else it },
                o.optBoolean("pinned", false), if (o.has("pinRank") && !o.isNull("pinRank")) o.optInt("pinRank") else null,
                Sns.of(o.opt("sns")), at, o.optString("lastText"), o.optString("lastDirection"),
                o.optString("lastAuthor"), o.optInt("unread", 0), o.optBoolean("mentionsMe", false),
                o.optBoolean("archived", false),
            )
        }
        // ordered places pinned rows first; the comparator passed here orders rows that the pin
        // keys leave tied.
        all = ordered(out, ChatsAdapterParseRowsByAtDesc())
        refilter()
    }

    /** 未读 / 置顶变了之后重排。 */
    fun resort() {
        // sortedWith is stable, so rows that ordered's comparator treats as equal keep the order
        // produced by the first sort.
        all = ordered(all.sortedWith(ChatsAdapterResortByAtDesc()), ChatsAdapterResortSortedByAtDesc())
        refilter()
    }

    /**
     * The account's platform takes priority. The row's own sns is used only when the account
     * lookup returns an empty string.
     */
    fun snsOf(row: Row): String = snsOfAccount(row.accountId).ifEmpty { row.sns }

    /** RT `chat.compose {accountId, chatRef{contactKey}, canCompose, composeBlock, composeText}`。 */
    fun applyCompose(data: JSONObject) {
        val acc = data.optString("accountId")
        // chatRef.contactKey is used when present and non-empty; otherwise the top-level
        // contactKey is used.
        val key = data.optJSONObject("chatRef")?.optString("contactKey").orEmpty().ifEmpty { data.optString("contactKey") }
        // Only the matching row is copied, and its three compose fields are replaced. An absent
        // composeBlock or composeText becomes null. With no matching row the list is unchanged,
        // but it is still refiltered.
        all = all.map {
            if (it.accountId != acc || it.contactKey != key) it
            else it.copy(canCompose = data.tristateBoolean("canCompose"),
                composeBlock = data.optString("composeBlock").ifEmpty { null },
                composeText = data.optString("composeText").ifEmpty { null })
        }
        refilter()
    }

    /**
     * RT `message.inbound`（消息行 + accountId、chatRef{contactKey}）：该行换上这条消息的预览与时间并重排。
     * 列表里没有这个聊天时返回 false。
     */
    fun applyInbound(data: JSONObject): Boolean {
        val acc = data.optString("accountId")
        val key = data.optJSONObject("chatRef")?.optString("contactKey").orEmpty().ifEmpty { data.optString("contactKey") }
        // An unknown chat is reported before anything changes, which leaves the caller to handle
        // it.
        if (all.none { it.accountId == acc && it.contactKey == key }) return false
        val at = data.optString("at")
        val inbound = data.optString("direction") == "in"
        all = all.map {
            if (it.accountId != acc || it.contactKey != key) it
            else it.copy(at = at, atMs = TimeFmt.epoch(at).let { ms -> if (ms == Long.MAX_VALUE) 0L else ms },
                lastText = data.optString("text"), lastDirection = data.optString("direction"),
                lastAuthor = data.optString("authorName"),
                mentionsMe = it.mentionsMe || (inbound && data.optBoolean("mentionsMe", false)))
        }
        // resort re-applies pin ordering and ends in refilter, so the updated row moves and is
        // redrawn.
        resort()
        return true
    }

    /** 置顶（服务端或本地）在前：账号顺序 → pinRank；其余按 [byAt]。 */
    private fun ordered(rows: List<Row>, byAt: Comparator<Row>): List<Row> {
        // The map goes from account id to its position in accountOrder and is rebuilt on every
        // call, so a change in account order takes effect at the next sort.
        val order = HashMap<String, Int>().apply { accountOrder().forEachIndexed { i, id -> put(id, i) } }
        // 每次都从服务端置顶重算，取消本地置顶后行回到时间顺序。
        return rows.map { it.copy(pinned = (it.serverPinned && !unpinnedLocal(it)) || pinnedLocal(it)) }
            .sortedWith(compareBy<Row>({ !it.pinned }, ChatsAdapterPinnedOrderRank(order), ChatsAdapterPinRank).then(byAt))
    }

    private fun refilter() {
        val q = query.lowercase()
        // All three filters must pass. The tag filter calls tagsOf once per row, and the query is
        // matched against the title, contactKey and last message text, all lowercased.
        shown = all.filter { r ->
            (platform.isEmpty() || snsOf(r) == platform) &&
                (tagId.isEmpty() || tagsOf(r.accountId, r.contactKey).any { it.id == tagId }) &&
                (q.isEmpty() || listOf(r.contactTitle, r.contactKey, r.lastText).any { it.lowercase().contains(q) })
        }
        notifyDataSetChanged()
    }

    /**
     * A negative local count means unknown, so the server's unread is used. For example, -1 with
     * row.unread 3 gives 3, while a local 0 overrides a server 3.
     */
    private fun countOf(r: Row): Int = unreadCount(r).let { if (it < 0) r.unread else it }

    override fun getItemCount() = shown.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false))

    override fun onBindViewHolder(h: Holder, position: Int) {
        val r = shown[position]
        val ctx = h.itemView.context
        val sns = snsOf(r)
        val title = Sns.titleOr(r.contactTitle, r.contactKey, sns, untitled)
        h.title.text = title
        // 无头像时显示首字母色块。
        h.avatarText.text = title.take(1).uppercase()
        h.avatarText.background = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.OVAL
            setColor(AvatarLoader.letterColor(r.accountId + r.contactKey))
        }
        AvatarLoader.load(h.avatar, r.accountId, r.contactKey, r.avatarVersion)
        h.snsBadge.setImageResource(Sns.icon(sns))
        h.time.text = TimeFmt.short(r.at)

        // An outgoing message gets the "out" prefix even when lastAuthor is set. Otherwise an
        // author name produces a named prefix, or no prefix at all.
        val author = when {
            r.lastDirection == "out" -> ctx.getString(R.string.chat_out_prefix)
            r.lastAuthor.isNotEmpty() -> ctx.getString(R.string.chat_preview_author, r.lastAuthor)
            else -> ""
        }
        val preview = SpannableStringBuilder()
        if (r.mentionsMe) {
            preview.append(ctx.getString(R.string.chat_at_me))
            // The red span is set before the author and text are appended, and
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps later appended text outside it, so only the @-me
            // marker is coloured.
            preview.setSpan(ForegroundColorSpan(ctx.getColor(R.color.lw_danger)), 0, preview.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        h.preview.text = preview.append(author).append(r.lastText)

        // 未读：有数且账号支持 unread_count 显数字，否则只显点。
        val n = countOf(r)
        // The numeric badge shows only when the count is positive and the account allows counts.
        // Otherwise any unread state shows the dot. For example, n = 5 with counts off shows the
        // dot; n = 0 with isUnread true also shows the dot.
        val unread = n > 0 || isUnread(r)
        val showCount = n > 0 && showUnreadCount(r.accountId)
        // Counts above 99 are capped to "99+"; the text is set even when the badge stays hidden.
        h.badge.text = if (n > 99) "99+" else n.toString()
        h.badge.visibility = if (showCount) View.VISIBLE else View.GONE
        h.dot.visibility = if (unread && !showCount) View.VISIBLE else View.GONE
        h.muted.visibility = if (isMuted(r)) View.VISIBLE else View.GONE

        val name = accountName(r.accountId)
        val phone = accountPhone(r.accountId)
        // The phone number is appended only when it is non-empty and differs from the account
        // name.
        h.via.text = ctx.getString(R.string.chat_via, if (phone.isEmpty() || phone == name) name else "$name $phone")
        h.archived.visibility = if (r.archived) View.VISIBLE else View.GONE

        h.tags.removeAllViews()
        for (t in tagsOf(r.accountId, r.contactKey)) {
            val (fg, bg) = TagsRepo.colorFor(ctx, t.id)
            h.tags.addView(Chips.tagChip(ctx, t.name, fg, bg))
        }
        // 账号不是真在线时整行变淡。
        h.itemView.alpha = if (accountOnline(r.accountId)) 1f else 0.55f
        // Listeners are reassigned on every bind, so a recycled view always reports the row it
        // currently shows.
        h.itemView.setOnClickListener { onTap(r) }
        h.itemView.setOnLongClickListener { onLongPress(r, it); true }
    }
}
