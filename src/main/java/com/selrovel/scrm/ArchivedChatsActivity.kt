/*
 * Shows the archived chats of the one platform named by the intent's "sns" extra, and lets the
 * user unarchive them. onCreate builds a ChatsAdapter whose lambdas read a single account snapshot
 * and Prefs, then wires up the list, pull-to-refresh and the back button, registers with RtHub and
 * starts the first load. load fetches the archived rows 100 at a time, collects every page and
 * renders them in one pass; a generation counter drops results from superseded loads. Unarchiving
 * and realtime events both trigger a reload, and RtHub stays registered until onDestroy.
 */
package com.selrovel.scrm

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject

/** 已归档的聊天列表：走 /rt/app/chats?archived=1，行操作只剩 取消归档。 */
class ArchivedChatsActivity : AppCompatActivity(), RtHub.Listener {

    /**
     * onCreate assigns this before anything uses it; the row-click lambda refers to it too, which
     * works because that lambda only runs after the assignment.
     */
    private lateinit var adapter: ChatsAdapter
    private lateinit var list: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    // 进入本页后是否成功取消过归档——有过且本页已空就直接关掉本页。
    private var unarchivedSomething = false
    /**
     * Example: two refreshes in quick succession take generations 1 and 2, so when page results
     * from generation 1 arrive, loadGen is already 2 and they are discarded.
     */
    private var loadGen = 0   // load 代数：连续刷新时只让最新一次生效

    /** 本页锁定的平台 sns——从 intent 带过来，整页只看这一个平台。 */
    private var sns = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_archived)

        // The lambdas below close over this one read, so account names, phones and capabilities
        // stay as they were when the page opened.
        val accounts: Map<String, TabsActivity.HomeAccount> = TabsActivity.accountsSnapshot
        // A missing extra becomes the empty string, and load then sends no sns filter at all.
        sns = intent.getStringExtra("sns") ?: ""
        adapter = ChatsAdapter(
            "",
            { id -> accounts[id]?.name ?: id },
            { id -> accounts[id]?.phone ?: "" },
            { id -> accounts[id]?.真在线 ?: true },
            { false },
            { Prefs.isUnread(this, it.accountId, it.contactKey) || Prefs.isUnreadManual(this, it.accountId, it.contactKey) },
            { Prefs.unreadCountOf(this, it.accountId, it.contactKey) },
            { Prefs.isMuted(this, it.accountId, it.contactKey) },
            { acc, key -> TagsRepo.tagsOf(acc, key) },
            { chat ->
                // 带未读点进聊天时顺手清掉未读（账号宿主宕机时不清）。
                if (!TabsActivity.accountHostDown(chat.accountId) &&
                    (Prefs.isUnread(this, chat.accountId, chat.contactKey) || Prefs.isUnreadManual(this, chat.accountId, chat.contactKey))) {
                    // Both the count and the manual flag are reset, because the unread lambda
                    // above treats either one as unread.
                    Prefs.setUnreadCount(this, chat.accountId, chat.contactKey, 0)
                    Prefs.setUnreadManual(this, chat.accountId, chat.contactKey, false)
                    // The row's unread state has just changed, so the adapter is asked to resort
                    // before the chat opens.
                    adapter.resort()
                }
                startActivity(
                    Intent(this, ChatActivity::class.java)
                        .putExtra("accountId", chat.accountId)
                        .putExtra("contactKey", chat.contactKey)
                        .putExtra("contactTitle", chat.contactTitle)
                        .putExtra("isContact", chat.isContact)
                        .putExtra("suggestedName", chat.suggestedName)
                        .putExtra("accountName", accounts[chat.accountId]?.name ?: chat.accountId)
                        .putExtra("avatarVersion", chat.avatarVersion)
                        .putExtra("selfAvatarVersion", accounts[chat.accountId]?.avatarVersion ?: "")
                        .apply {
                            // 把各平台的聊天状态（有值的才带）交给 ChatActivity。
                            chat.isGroup?.let { putExtra("isGroup", it) }
                            // Each state is put only when it is non-null, so ChatActivity can tell
                            // a missing value apart from false.
                            chat.canCompose?.let { putExtra("canCompose", it) }
                            chat.composeBlock?.let { putExtra("composeBlock", it) }
                            chat.composeText?.let { putExtra("composeText", it) }
                            chat.groupType?.let { putExtra("groupType", it) }
                            chat.canDeleteOthers?.let { putExtra("canDeleteOthers", it) }
                            chat.sendRights?.let { putExtra("sendRights", it) }
                        }
                        .putExtra("sns", adapter.snsOf(chat))
                )
            },
            { chat, anchor -> showMenu(chat, anchor) },
            { id -> accounts[id]?.sns ?: "" },
            // 按账号的 unread_count 能力决定是否显未读；未知账号默认显示。
            { id -> accounts[id]?.can("unread_count") ?: true },
            getString(R.string.chat_title_untitled),
        )
        adapter.setPlatform(sns)   // 锁定本页平台

        list = findViewById(R.id.list_archived)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        list.addItemDecoration(ChatDividerDecoration(this))

        swipe = findViewById(R.id.swipe_archived)
        swipe.setColorSchemeColors(getColor(R.color.lw_accent))
        // The spinner is stopped through load's done callback once the first page's response
        // arrives.
        swipe.setOnRefreshListener { load { swipe.isRefreshing = false } }

        findViewById<View>(R.id.btn_archived_back).setOnClickListener { finish() }

        // This is paired with removeListener in onDestroy.
        RtHub.addListener(this)
        load(null)
    }

    /** 长按菜单：取消归档（账号没有 set_archive 能力时不弹）。 */
    private fun showMenu(chat: ChatsAdapter.Row, anchor: View) {
        // If the account cannot set_archive, a long press does nothing at all.
        if (!TabsActivity.accountCan(chat.accountId, "set_archive", adapter.snsOf(chat))) return
        val popup = PopupMenu(this, anchor)
        // Item id 1 is the only item, so the click listener does not check which item was chosen.
        popup.menu.add(0, 1, 0, getString(R.string.menu_unarchive))   // 本页只收已归档，项固定「取消归档」
        popup.setOnMenuItemClickListener {
            // 回调后重拉本列表。
            ArchiveRepo.setArchive(this, chat.accountId, chat.contactKey, chat.contactTitle, false) { ok ->
                // 取消归档成功就记下来。
                if (ok) unarchivedSomething = true
                // The list reloads whether or not the call succeeded, so it always matches the
                // server.
                load(null)
            }
            // Returning true marks the menu click as handled.
            true
        }
        popup.show()
    }

    /** 分页拉齐归档行（平台由 [sns] 定）后一次性渲染。 */
    private fun load(done: (() -> Unit)?) {
        val gen = ++loadGen
        // All recursive fetch calls append to this one array, and it is rendered only after the
        // last page.
        val all = org.json.JSONArray()
        fun fetch(offset: Int) {
            // 平台过滤交给后端：sns 非空时带上 &sns=。
            val snsQ = if (sns.isEmpty()) "" else "&sns=" + java.net.URLEncoder.encode(sns, "UTF-8")
            ApiClient.getJson("/rt/app/chats?archived=1$snsQ&limit=100&offset=$offset", Session.token(this)) { ok, data, _ ->
                runOnUiThread {
                    // 首页结果回来就关转圈；代数过期的结果丢弃。
                    if (offset == 0) done?.invoke()
                    if (gen != loadGen) return@runOnUiThread
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // A failed page ends the load quietly, and the rows already collected are
                    // never rendered.
                    if (!ok || data == null) return@runOnUiThread
                    val got = data.optJSONArray("chats") ?: org.json.JSONArray()
                    for (i in 0 until got.length()) all.put(got.opt(i))
                    // An empty page ends paging even when hasMore is true. For example, if offset
                    // 0 returns 100 rows with hasMore and no nextOffset, the next request uses
                    // offset 100.
                    if (data.optBoolean("hasMore", false) && got.length() > 0) {
                        fetch(data.optInt("nextOffset", offset + got.length()))
                    } else {
                        Prefs.noteChatRows(this, all)   // 同主列表：服务端未读与免打扰写进本地，点开时才清得掉
                        adapter.setFromJson(all)
                        // 空态：列表为空时显示空提示。
                        val n = adapter.itemCount
                        findViewById<TextView>(R.id.text_archived_empty)
                            .visibility = if (n == 0) View.VISIBLE else View.GONE
                        // 取消归档后本页空了就直接返回。
                        if (n == 0 && unarchivedSomething) finish()
                    }
                }
            }
        }
        fetch(0)
    }

    /**
     * Only the five event types below are handled; any other type is ignored.
     */
    override fun onRtEvent(type: String, data: JSONObject) {
        when (type) {
            // 聊天列表有变就重拉。
            "chats.updated" -> load(null)
            // 新消息：该行换上预览与时间并重排（本页在前台时未读由 RtService 记）。
            "message.inbound" -> runOnUiThread { adapter.applyInbound(data) }
            // 异步任务结果交给 ArchiveRepo。
            "task.result" -> { ArchiveRepo.onTaskResult(data.optString("taskId"), data.optString("status"), data.optString("error")) }
            // 归档状态变化就重拉。
            "chat.archived" -> load(null)
            // compose 状态直接更新到对应行。
            "chat.compose" -> adapter.applyCompose(data)
        }
    }

    /**
     * The connection state does not change anything on this page.
     */
    override fun onRtState(connected: Boolean) {}

    override fun onDestroy() {
        super.onDestroy()
        RtHub.removeListener(this)
    }
}
