package com.selrovel.scrm

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** 聊天标签页（page_chats）：已归档入口 + 聊天列表、搜索、标签筛选、长按菜单；先显缓存快照再拉 /rt/app/chats。 */
class ChatsPage(private val activity: TabsActivity, private val view: View) : RtHub.Listener {

    private val ctx = activity
    private val header = ArchivedHeaderAdapter { openArchived() }
    private val adapter: ChatsAdapter
    private val list: RecyclerView = view.findViewById(R.id.list_chats)
    private val swipe: SwipeRefreshLayout = view.findViewById(R.id.swipe_chats)
    private val empty: TextView = view.findViewById(R.id.text_chats_empty)
    private val search: EditText = view.findViewById(R.id.input_chat_search)
    private val tagStrip: LinearLayout = view.findViewById(R.id.strip_tags_inner)
    private var loadGen = 0
    private var retries = 0
    private var firstLoad = true
    private var sns = ""
    private var tagId = ""
    private var archivedBySns = JSONObject()
    private var archivedTotal = 0
    private var archivedUnread = 0
    // 在途的取消免打扰任务 → (accountId, contactKey)
    private val unmuting = ConcurrentHashMap<String, Pair<String, String>>()

    init {
        val accounts = { TabsActivity.accountsSnapshot }
        adapter = ChatsAdapter(
            "",
            { id -> accounts()[id]?.name ?: id },
            { id -> accounts()[id]?.phone ?: "" },
            { id -> accounts()[id]?.真在线 ?: true },
            { pinLocal(it) > 0 },
            { Prefs.isUnread(ctx, it.accountId, it.contactKey) || Prefs.isUnreadManual(ctx, it.accountId, it.contactKey) },
            { Prefs.unreadCountOf(ctx, it.accountId, it.contactKey) },
            { Prefs.isMuted(ctx, it.accountId, it.contactKey) },
            { acc, key -> TagsRepo.tagsOf(acc, key) },
            { chat -> open(chat) },
            { chat, anchor -> showMenu(chat, anchor) },
            { id -> accounts()[id]?.sns ?: "" },
            { id -> accounts()[id]?.can("unread_count") ?: true },
            ctx.getString(R.string.chat_title_untitled),
            { accounts().keys.toList() },
            { pinLocal(it) < 0 },
        )
        list.layoutManager = LinearLayoutManager(ctx)
        list.adapter = ConcatAdapter(header, adapter)
        list.addItemDecoration(ChatDividerDecoration(ctx))

        swipe.setColorSchemeColors(ctx.getColor(R.color.lw_accent))
        swipe.setOnRefreshListener { load { swipe.isRefreshing = false } }

        // 搜索：展开搜索行；有搜索词时隐去已归档入口。
        val searchRow = view.findViewById<View>(R.id.row_chats_search)
        view.findViewById<View>(R.id.btn_chat_search).setOnClickListener {
            searchRow.visibility = View.VISIBLE
            search.requestFocus()
        }
        view.findViewById<View>(R.id.btn_chat_search_close).setOnClickListener {
            search.setText("")
            searchRow.visibility = View.GONE
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                adapter.setQuery(s?.toString() ?: "")
                header.setHiddenForSearch(!s.isNullOrBlank())
                showEmpty()
            }
        })

        renderTags()
        TagsRepo.fetch(Session.token(ctx)) { ok -> if (ok) activity.runOnUiThread { renderTags(); adapter.resort() } }

        RtHub.addListener(this)
        // 先显上次的快照，再拉新的。
        val gen = ++loadGen
        ChatsCache.loadAsync(ctx, Session.token(ctx)) { snap ->
            if (snap != null && gen == loadGen && !activity.isDestroyed) {
                show(snap.chats, snap.archivedTotal, snap.archivedUnreadChats, snap.archivedBySns ?: JSONObject())
            }
            load(null)
        }
    }

    /** 锁定平台（"" = 全部）：行、已归档入口与标题跟着变。 */
    fun setPlatform(sns: String) {
        this.sns = sns
        adapter.setPlatform(sns)
        view.findViewById<TextView>(R.id.text_chats_sns).text =
            if (sns.isEmpty()) ctx.getString(R.string.tab_chats) else Sns.label(ctx, sns)
        updateHeader()
        showEmpty()
    }

    /** 账号快照变了（名字、在线、能力）。 */
    fun onAccounts() = adapter.resort()

    fun destroy() = RtHub.removeListener(this)

    private fun open(chat: ChatsAdapter.Row) {
        // 同已归档页：带未读点进聊天时清掉未读（账号宿主掉线时不清）。
        if (!TabsActivity.accountHostDown(chat.accountId) &&
            (Prefs.isUnread(ctx, chat.accountId, chat.contactKey) || Prefs.isUnreadManual(ctx, chat.accountId, chat.contactKey))) {
            Prefs.setUnreadCount(ctx, chat.accountId, chat.contactKey, 0)
            Prefs.setUnreadManual(ctx, chat.accountId, chat.contactKey, false)
            changed()
        }
        val acc = TabsActivity.accountsSnapshot[chat.accountId]
        ctx.startActivity(
            Intent(ctx, ChatActivity::class.java)
                .putExtra("accountId", chat.accountId)
                .putExtra("contactKey", chat.contactKey)
                .putExtra("contactTitle", chat.contactTitle)
                .putExtra("isContact", chat.isContact)
                .putExtra("suggestedName", chat.suggestedName)
                .putExtra("accountName", acc?.name ?: chat.accountId)
                .putExtra("avatarVersion", chat.avatarVersion)
                .putExtra("selfAvatarVersion", acc?.avatarVersion ?: "")
                .apply {
                    chat.isGroup?.let { putExtra("isGroup", it) }
                    chat.canCompose?.let { putExtra("canCompose", it) }
                    chat.composeBlock?.let { putExtra("composeBlock", it) }
                    chat.composeText?.let { putExtra("composeText", it) }
                    chat.groupType?.let { putExtra("groupType", it) }
                    chat.canDeleteOthers?.let { putExtra("canDeleteOthers", it) }
                    chat.sendRights?.let { putExtra("sendRights", it) }
                }
                .putExtra("sns", adapter.snsOf(chat))
        )
    }

    private fun openArchived() {
        ctx.startActivity(Intent(ctx, ArchivedChatsActivity::class.java).putExtra("sns", sns))
    }

    /** 长按菜单：每项只在账号有对应能力时出现。 */
    private fun showMenu(chat: ChatsAdapter.Row, anchor: View) {
        val acc = chat.accountId
        val key = chat.contactKey
        val sns = adapter.snsOf(chat)
        val pinned = chat.pinned
        val muted = Prefs.isMuted(ctx, acc, key)
        val unread = Prefs.isUnread(ctx, acc, key) || Prefs.isUnreadManual(ctx, acc, key)
        val popup = PopupMenu(ctx, anchor)
        if (TabsActivity.accountCan(acc, Sns.CAP_PIN_LOCAL, sns)) popup.menu.add(0, 1, 0, if (pinned) R.string.menu_unpin else R.string.menu_pin)
        if (TabsActivity.accountCan(acc, Sns.CAP_SET_MUTE, sns)) popup.menu.add(0, 2, 0, if (muted) R.string.menu_unmute else R.string.menu_mute)
        if (TabsActivity.accountCan(acc, Sns.CAP_MARK_UNREAD, sns)) popup.menu.add(0, 3, 0, if (unread) R.string.menu_unmark_unread else R.string.menu_mark_unread)
        if (TabsActivity.accountCan(acc, Sns.CAP_SET_ARCHIVE, sns)) popup.menu.add(0, 4, 0, R.string.menu_archive)
        if (popup.menu.size() == 0) return
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // 本地置顶：记下置顶时刻；取消服务端的置顶记 -1；0 = 跟服务端。
                1 -> Prefs.setLongValue(ctx, PIN + acc + "|" + key,
                    if (!pinned) System.currentTimeMillis() else if (chat.serverPinned) -1L else 0L)
                // 免打扰同通知里的「屏蔽」走 set_mute，服务端记下后别的设备与推送也静音。
                2 -> if (muted) unmute(acc, key, chat.contactTitle)
                    else NotifMute.submit(ctx, acc, key, chat.contactTitle) { activity.runOnUiThread { changed() } }
                3 -> if (unread) {
                    Prefs.setUnreadCount(ctx, acc, key, 0)
                    Prefs.setUnreadManual(ctx, acc, key, false)
                    ChatActivity.markRead(acc, key, chat.contactTitle, sns)
                } else Prefs.setUnreadManual(ctx, acc, key, true)
                4 -> ArchiveRepo.setArchive(activity, acc, key, chat.contactTitle, true) { load(null) }
            }
            changed()
            true
        }
        popup.show()
    }

    private fun pinLocal(r: ChatsAdapter.Row) = Prefs.longValue(ctx, PIN + r.accountId + "|" + r.contactKey, 0L)

    /** 取消免打扰：同 NotifMute 提交 set_mute（muted=false）；受理后改本地，task.result 失败时退回。 */
    private fun unmute(acc: String, key: String, title: String) {
        val taskId = UNMUTE + UUID.randomUUID()
        val body = JSONObject().put("taskId", taskId).put("type", "set_mute").put("accountId", acc)
            .put("target", JSONObject().put("chatRef", JSONObject().put("contactKey", key).put("contactTitle", title)))
            .put("muted", false)
        unmuting[taskId] = acc to key
        ApiClient.postJsonWithStatus("/rt/app/task-submit", body, Session.token(ctx), callback = { ok, _, data, _ ->
            val status = data?.optString("status").orEmpty()
            activity.runOnUiThread {
                if (ok && status != "skipped" && status != "failed") {
                    if (unmuting.containsKey(taskId)) Prefs.setMuted(ctx, acc, key, false, 0L)
                } else {
                    unmuting.remove(taskId)
                    LwHint.show(ctx, ctx.getString(R.string.archive_failed, data?.cleanString("error").orEmpty().ifEmpty { "未知错误" }), error = true)
                }
                changed()
            }
        })
    }

    /** 取消免打扰的任务结果（可能早于 POST 的回答）：done 取消静音，失败恢复静音并提示。 */
    private fun onUnmuteResult(data: JSONObject) {
        val status = data.optString("status")
        if (status != "done" && status != "failed" && status != "skipped") return
        val (acc, key) = unmuting.remove(data.optString("taskId")) ?: return
        Prefs.setMuted(ctx, acc, key, status != "done", 0L)
        if (status != "done") LwHint.show(ctx, ctx.getString(R.string.archive_failed, data.cleanString("error").ifEmpty { "未知错误" }), error = true)
    }

    /**
     * 新消息：行换上预览与时间并重排；对方来信时加未读（列表在前台时 RtService 不加，见 TabsActivity.listening），
     * 正开着的聊天不加。列表里没有这个聊天就重拉。
     */
    private fun inbound(data: JSONObject, bump: Boolean) {
        val acc = data.optString("accountId")
        val key = data.optJSONObject("chatRef")?.optString("contactKey").orEmpty()
        if (bump && data.optString("direction") == "in" && ChatActivity.activeChatKey != "$acc|$key") {
            val n = Prefs.unreadCountOf(ctx, acc, key)
            Prefs.setUnreadCount(ctx, acc, key, if (n < 0) 1 else n + 1)
        }
        if (adapter.applyInbound(data)) changed() else load(null)
    }

    /** 标签筛选条：全部 + 各标签 + 管理标签。 */
    private fun renderTags() {
        tagStrip.removeAllViews()
        val defs = TagsRepo.allDefs()
        if (defs.none { it.id == tagId }) tagId = ""
        fun chip(text: String, selected: Boolean, onClick: () -> Unit) =
            tagStrip.addView(Chips.filterChip(ctx, text, selected).apply { setOnClickListener { onClick() } })
        chip(ctx.getString(R.string.tags_filter_all), tagId.isEmpty()) { filterTag("") }
        for (d in defs) chip(d.name, d.id == tagId) { filterTag(d.id) }
        chip(ctx.getString(R.string.tags_manage), false) {
            // 标签按账号下发，至少要有一个账号。
            val acc = TabsActivity.accountsSnapshot.keys.firstOrNull()
                ?: return@chip LwHint.show(ctx, R.string.tags_need_account, error = true)
            TagManagerSheet.show(activity, acc, { renderTags(); adapter.resort() }, { LwHint.show(ctx, it, error = true) })
        }
        adapter.setTagFilter(tagId)
    }

    private fun filterTag(id: String) {
        tagId = id
        renderTags()
        showEmpty()
    }

    /** 分页拉齐主列表（同已归档页的分页法），成功后显示并存快照。 */
    private fun load(done: (() -> Unit)?) {
        val gen = ++loadGen
        val token = Session.token(ctx)
        val all = JSONArray()
        var first: JSONObject? = null
        fun fetch(offset: Int) {
            ApiClient.getJson("/rt/app/chats?archived=0&limit=100&offset=$offset", token) { ok, data, _ ->
                activity.runOnUiThread {
                    if (offset == 0) done?.invoke()
                    if (gen != loadGen || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    if (!ok || data == null) return@runOnUiThread failed()
                    if (offset == 0) first = data
                    val got = data.optJSONArray("chats") ?: JSONArray()
                    for (i in 0 until got.length()) all.put(got.opt(i))
                    if (data.optBoolean("hasMore", false) && got.length() > 0) {
                        fetch(data.optInt("nextOffset", offset + got.length()))
                        return@runOnUiThread
                    }
                    retries = 0
                    val head = first ?: data
                    Prefs.noteChatRows(ctx, all)
                    val bySns = head.optJSONObject("archivedBySns") ?: JSONObject()
                    show(all, head.optInt("archivedTotal"), head.optInt("archivedUnreadChats"), bySns)
                    ChatsCache.save(ctx, token, all, head.optInt("archivedTotal"), head.optInt("archivedUnreadChats"), JSONArray(), bySns)
                    if (firstLoad) {
                        firstLoad = false
                        FirstSyncProbe.end("chats")
                    }
                }
            }
        }
        fetch(0)
    }

    /** 拉取失败：空列表时显示失败文字；最多自动重试 3 次。 */
    private fun failed() {
        if (adapter.itemCount == 0) {
            empty.setText(R.string.chats_load_failed)
            empty.visibility = View.VISIBLE
        }
        if (retries++ >= 3) {
            LwHint.show(ctx, R.string.chats_load_failed, error = true)
            return
        }
        LwHint.show(ctx, R.string.chats_retrying, loading = true)
        view.postDelayed({ if (!activity.isDestroyed) load(null) }, 3000L * retries)
    }

    private fun show(chats: JSONArray, total: Int, unreadChats: Int, bySns: JSONObject) {
        archivedTotal = total
        archivedUnread = unreadChats
        archivedBySns = bySns
        adapter.setFromJson(chats)
        updateHeader()
        changed()
    }

    /** 已归档入口：锁定平台时用该平台的数。 */
    private fun updateHeader() {
        val p = if (sns.isEmpty()) null else archivedBySns.optJSONObject(sns)
        if (p == null && sns.isNotEmpty()) header.update(0, 0)
        else header.update(p?.optInt("total") ?: archivedTotal, p?.optInt("unreadChats") ?: archivedUnread)
    }

    /** 未读 / 置顶 / 静音变了：重排并刷新标签角标。 */
    private fun changed() {
        adapter.resort()
        showEmpty()
        val n = adapter.unreadTotal()
        activity.findViewById<TextView>(R.id.tab_chats_badge)?.let {
            it.text = if (n > 99) "99+" else n.toString()
            it.visibility = if (n > 0) View.VISIBLE else View.GONE
        }
    }

    private fun showEmpty() {
        val none = adapter.itemCount == 0
        if (none) empty.setText(if (search.text.isNullOrBlank()) R.string.chats_empty else R.string.chat_search_no_result)
        empty.visibility = if (none) View.VISIBLE else View.GONE
    }

    override fun onRtState(connected: Boolean) {}

    override fun onRtEvent(type: String, data: JSONObject) {
        when (type) {
            "chats.updated", "chat.archived" -> activity.runOnUiThread { load(null) }
            "message.inbound" -> {
                // 收到时就读 listening，与 RtService 看到的一致。
                val bump = TabsActivity.listening
                activity.runOnUiThread { inbound(data, bump) }
            }
            // 归档任务结果交给 ArchiveRepo；免打扰的结果可能改了静音（NotifMute 先收到），重画。
            "task.result" -> {
                ArchiveRepo.onTaskResult(data.optString("taskId"), data.optString("status"), data.optString("error"))
                activity.runOnUiThread { onUnmuteResult(data); changed() }
            }
            "chat.compose" -> activity.runOnUiThread { adapter.applyCompose(data) }
            // 标签定义或打标变了（本机聊天页或别处）：重拉，重绘筛选条与行
            "tags.updated" -> TagsRepo.fetch(Session.token(ctx)) { ok -> if (ok) activity.runOnUiThread { renderTags(); adapter.resort() } }
        }
    }

    private companion object {
        const val PIN = "pinLocal."
        const val UNMUTE = "chat-unmute-"
    }
}
