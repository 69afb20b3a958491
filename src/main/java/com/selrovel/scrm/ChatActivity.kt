/*
 * Drives one conversation screen. History is shown first from MessagesCache and then replaced by
 * the server's latest page from fetchPage; reaching the top of the list pages in earlier messages.
 * Sending goes through enqueueSend, which records a SendQueue entry, adds a pending bubble and
 * submits task.submit over RtHub; SendQueue changes return through onSendChanged, which turns
 * pending bubbles into real, failed or slow ones. While translation is on, drafts are translated
 * in the background into the preTrans* fields, and onSendTap either sends a ready translation or
 * waits through DeferredSendRunnable. RtHub events are posted to the main thread and handled in
 * onRtMain, which filters them by account and contact.
 */
package com.selrovel.scrm

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 单个聊天界面：消息列表（本地缓存先显，再换成服务端最新一页，上滑加载更早）、发送（SendQueue + task.submit）、
 * 预翻译、回复、删除、会话内搜索。activeChatKey = 前台聊天的 "accountId|contactKey"，RtService 据此跳过通知。
 */
class ChatActivity : AppCompatActivity(), RtHub.Listener {
    companion object {
        /**
         * Volatile because it is written on the main thread and read from other threads. It is set
         * in onResume and cleared in onPause.
         */
        @Volatile var activeChatKey: String? = null

        /** 一页历史的条数。 */
        internal const val PAGE = 30
        /** 存回本地缓存的末尾条数。 */
        private const val CACHE_TAIL = 200
        /** 点发送后最多等预翻译这么久，过时照发原文。 */
        private const val PRE_TRANS_WAIT_MS = 4000L

        /** 告诉服务端这个聊天已读（账号有 mark_read 能力时）：同归档走 task.submit，结果不等。 */
        fun markRead(accountId: String, contactKey: String, contactTitle: String, sns: String) {
            // Nothing is sent unless the account has CAP_MARK_READ. The task has no SendQueue
            // entry, so a send that fails while disconnected is simply lost; onPause sends it
            // again.
            if (!TabsActivity.accountCan(accountId, Sns.CAP_MARK_READ, sns)) return
            RtHub.send("task.submit", JSONObject()
                .put("taskId", "read-" + UUID.randomUUID())
                .put("type", "mark_read")
                .put("accountId", accountId)
                .put("target", JSONObject().put("chatRef", JSONObject()
                    .put("contactKey", contactKey)
                    .put("contactTitle", contactTitle))))
        }
    }

    /** 发送前预览网格里的一格。 */
    class PickedCell(cell: View, val thumb: ImageView, val play: View, val duration: TextView, val size: TextView, val over: TextView, val close: View) : RecyclerView.ViewHolder(cell)

    /** 选中待发的一张图或一段视频；max = 该平台的大小上限。 */
    class PickedMedia(val uri: Uri, val isVideo: Boolean, val size: Long, val max: Long, val tooBig: Boolean) {
        var thumb: Bitmap? = null
        var durationMs = -1L
        var queued = false
    }

    internal var token = ""
    internal var accountId = ""
    internal var contactKey = ""
    internal var contactTitle = ""
    internal var sns = ""
    internal var accountName = ""
    internal lateinit var adapter: MessagesAdapter
    internal lateinit var input: EditText
    internal lateinit var translateSwitch: SwitchCompat
    internal lateinit var list: RecyclerView
    /** 已有一页历史在屏上（缓存或服务端）。 */
    internal var pageShown = false

    // 预翻译：最近一次译文对应的草稿、语言、语气；preTransResult 空 = 未就绪
    internal var preTransSrc = ""
    internal var preTransLang = ""
    internal var preTransTone = ""
    internal var preTransResult = ""
    /** 点了发送、正等预翻译（DeferredSendRunnable 结束时清掉）。 */
    internal var sendTapInFlight = false
    /** 上传中的图片 / 视频，按 taskId（重试与发出后的气泡用）；打开着的素材库。 */
    internal val mediaUploads = HashMap<String, PickedMedia>()
    /** 发送中的素材库项，按 taskId（发出后的气泡取其名称、大小、时长）。 */
    internal val quickMediaSends = HashMap<String, QuickMediaRepo.Item>()
    internal var quickMedia: QuickMediaSheet? = null
    /** 快捷回复面板的重载（编辑对话框保存后用）。 */
    internal var quickReload: () -> Unit = NoOpRenderGroups

    // 本聊天的目标语言（空 = 跟随默认）、默认语言、用户的翻译语气
    private var chatLang = ""
    private var defaultLang = ""
    /**
     * Starts as "standard" and is replaced by the server's tone once getTranslateTone succeeds.
     */
    private var tone = "standard"

    /**
     * The message quoted by the next text send. It is cleared after that send, by the close
     * button, and when composing becomes blocked.
     */
    private var replyTo: MessagesAdapter.Msg? = null
    private var archived = false
    /**
     * null means the value is unknown. Checks use == false for composing and == true for deleting
     * others, so unknown allows composing but hides delete-for-everyone.
     */
    private var canCompose: Boolean? = null
    private var canDeleteOthers: Boolean? = null
    private var composeBlock = ""
    private var composeText = ""
    // 服务端最新一页已显示；更早一页加载中；服务端已没有更早的
    private var serverPageShown = false
    private var loadingEarlier = false
    private var noEarlier = false
    /**
     * Index into cacheRows of the last search hit. -1 means the next search starts from the newest
     * row.
     */
    private var searchHit = -1
    internal val voice = ChatVoice()

    private val main = Handler(Looper.getMainLooper())
    private val preTransRunnable = Runnable { preTranslate() }
    /**
     * Kept as a field so that onDestroy can compare by identity and clear SendQueue.onChanged only
     * if it still belongs to this screen.
     */
    private val sendChanged: (String) -> Unit = { taskId -> main.post { onSendChanged(taskId) } }
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener { LwHint.show(this, R.string.copied_toast) }

    private val chatKey get() = "$accountId|$contactKey"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        token = Session.token(this)
        accountId = intent.getStringExtra("accountId").orEmpty()
        contactKey = intent.getStringExtra("contactKey").orEmpty()
        contactTitle = intent.getStringExtra("contactTitle").orEmpty()
        // The platform comes from the "sns" extra, then "openChatSns", then the platform looked up
        // for the account.
        sns = intent.getStringExtra("sns") ?: intent.getStringExtra("openChatSns") ?: Sns.ofAccount(this, accountId)
        accountName = intent.getStringExtra("accountName") ?: accountId
        // 以下几项只在已知时带来
        if (intent.hasExtra("canCompose")) canCompose = intent.getBooleanExtra("canCompose", true)
        if (intent.hasExtra("canDeleteOthers")) canDeleteOthers = intent.getBooleanExtra("canDeleteOthers", false)
        composeBlock = intent.getStringExtra("composeBlock").orEmpty()
        composeText = intent.getStringExtra("composeText").orEmpty()

        findViewById<TextView>(R.id.text_title).text = contactTitle
            .ifEmpty { intent.getStringExtra("suggestedName").orEmpty() }.ifEmpty { getString(R.string.chat_title_untitled) }
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_chat_more).setOnClickListener { showMoreMenu(it) }
        setUpSearch()

        adapter = MessagesAdapter(
            accountId,
            onVideoPlay = { _, key -> openViewer(key, true) },
            onImageView = { _, key -> openViewer(key, false) },
            onVoicePlay = { _, key -> playVoice(key) },
            onVoiceTranslate = { v, _, key -> transcribeVoice(v, key) },
            onDocumentTap = { key, name, _ -> openDocument(key, name) },
            onMsgReply = { showReply(it) },
            contactKey = contactKey,
            contactTitle = contactTitle,
            contactAvatarVersion = intent.getStringExtra("avatarVersion").orEmpty(),
            selfName = accountName,
            selfAvatarVersion = intent.getStringExtra("selfAvatarVersion").orEmpty(),
            onRetrySend = { retrySend(it) },
            onMsgDelete = { confirmDelete(it) },
            onPendingHold = { offerWithdraw(it) },
        )
        adapter.replyCap = TabsActivity.accountCan(accountId, Sns.CAP_REPLY, sns)
        adapter.deleteAllowed = TabsActivity.accountCan(accountId, Sns.CAP_DELETE_MESSAGE, sns)
        // 仅为我删除总可以；为所有人删除在对话框里按方向与 canDeleteOthers 决定
        adapter.deletableOf = { true }
        list = findViewById(R.id.list_messages)
        // stackFromEnd keeps a short conversation pinned to the bottom, next to the input.
        list.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // This fires on every scroll while the list is at the top. loadEarlier's own
                // guards make the repeated calls harmless.
                if (!rv.canScrollVertically(-1)) loadEarlier()
            }
        })

        input = findViewById(R.id.input_message)
        translateSwitch = findViewById(R.id.switch_translate)
        input.addTextChangedListener(PreTranslateTextWatcher(input, preTransRunnable, this))
        renderSendKey(true)
        findViewById<View>(R.id.btn_send).setOnClickListener { onSendTap() }
        findViewById<View>(R.id.reply_bar_close).setOnClickListener { clearReply() }
        translateSwitch.setOnCheckedChangeListener { _, on ->
            renderLang()
            // Turning translation on schedules a pre-translation of the current draft after 300
            // ms.
            if (on) input.postDelayed(preTransRunnable, 300)
        }
        findViewById<View>(R.id.btn_target_lang).setOnClickListener { pickLang() }
        renderLang()
        renderCompose()
        bindQuickReplies()
        bindMedia()
        bindFilesVoice()

        RtHub.addListener(this)
        // Without a token, account or contact, the screen stays bound but loads no history, sends
        // no read mark and fetches no language settings.
        if (token.isEmpty() || accountId.isEmpty() || contactKey.isEmpty()) return
        // 从列表或通知点开都算读过，服务端的未读跟着清
        markRead(accountId, contactKey, contactTitle, sns)
        // 本地缓存先显（快照），再拉服务端最新一页
        val cached = MessagesCache.load(this, token, accountId, contactKey)
        if (cached.length() > 0) LoadHistoryPageLambda(this, cached)()
        scrollToEnd()
        // The server page replaces the cached snapshot once it arrives. Until then the snapshot
        // stays on screen.
        loadLatest()
        // Both settings callbacks post to the main thread before changing fields or redrawing the
        // language button.
        ApiClient.getTranslateDefaultLang(token) { ok, lang, _ ->
            if (ok) main.post { defaultLang = lang.orEmpty(); renderLang() }
        }
        ApiClient.getTranslateTone(token) { ok, t, _ -> if (ok) main.post { tone = t } }
    }

    override fun onResume() {
        super.onResume()
        activeChatKey = chatKey
        // SendQueue holds a single onChanged callback, so the chat in the foreground claims it on
        // every resume.
        SendQueue.onChanged = sendChanged
        // 离开期间的发送结果：以队列为准收敛发送中气泡，失败的各报一次
        adapter.reconcilePending(SendQueue.pendingOf(accountId, contactKey).map {
            // An unparseable quotedJson gives a pending bubble without a quote, not a crash.
            MessagesAdapter.Pending(it.taskId, it.pendingText, it.pendingSource,
                it.quotedJson.takeIf { q -> q.isNotEmpty() }?.let { q -> runCatching { JSONObject(q) }.getOrNull() },
                failed = it.state == "failed", note = it.note, slow = it.slow)
        })
        SendQueue.consumeFailures(accountId, contactKey)
        // Clears any system notification for this chat while it is in the foreground.
        Notifier.cancelMessage(this, accountId, contactKey)
        // Registered only while resumed. Any change to the primary clip shows the copied hint.
        getSystemService(ClipboardManager::class.java)?.addPrimaryClipChangedListener(clipListener)
    }

    override fun onPause() {
        // Cleared only if it still holds this chat's key, so another chat's key is never wiped.
        if (activeChatKey == chatKey) activeChatKey = null
        // 离开前台再报一次已读：开着时进来的消息、进来时断线没发出去的已读都补上
        if (token.isNotEmpty() && accountId.isNotEmpty() && contactKey.isNotEmpty()) markRead(accountId, contactKey, contactTitle, sns)
        getSystemService(ClipboardManager::class.java)?.removePrimaryClipChangedListener(clipListener)
        super.onPause()
    }

    override fun onDestroy() {
        RtHub.removeListener(this)
        // Clears the callback only when it is still this screen's own lambda, leaving any other
        // screen's callback in place.
        if (SendQueue.onChanged === sendChanged) SendQueue.onChanged = null
        // Drops any scheduled pre-translation so that it cannot run after the screen is gone.
        input.removeCallbacks(preTransRunnable)
        super.onDestroy()
    }

    // ---- 历史 ----

    /** 取一页：[before] 空 = 最新一页，否则为该 msgKey 之前的一页。回调在主线程。 */
    private fun fetchPage(before: String, done: (ok: Boolean, json: JSONObject?) -> Unit) {
        // Example: an empty before gives "accountId=…&contactKey=…&limit=30". A before value of
        // "k1" appends "&before=k1".
        val q = "accountId=${enc(accountId)}&contactKey=${enc(contactKey)}&limit=$PAGE" +
            if (before.isEmpty()) "" else "&before=${enc(before)}"
        ApiClient.getJson("/rt/app/messages?$q", token) { ok, json, _ ->
            main.post { if (!isDestroyed) done(ok, json) }
        }
    }

    /** 最新一页：打开时与重连后。缓存快照在屏时按时间段替换再清掉其余快照行，然后存回缓存。 */
    private fun loadLatest() {
        fetchPage("") { ok, json ->
            if (!ok || json == null) {
                // A failure is reported only when nothing is on screen yet. If cached or older
                // rows are showing, the failure stays silent.
                if (!pageShown) LwHint.show(this, R.string.chat_fetch_failed, error = true)
                return@fetchPage
            }
            val rows = json.optJSONArray("messages") ?: JSONArray()
            json.optJSONObject("chat")?.let { applyChatInfo(it) }
            if (pageShown) {
                // When a page is already on screen, the server rows replace the matching bubbles
                // and the leftover provisional rows are then purged. Otherwise the list is set
                // from scratch.
                adapter.replaceBubbles(rows)
                adapter.purgeProvisional()
            } else {
                adapter.setHistory(rows)
            }
            pageShown = true
            // noEarlier is taken only from the first server page. A reload after reconnecting does
            // not reset what earlier-page loading has learned.
            if (!serverPageShown) noEarlier = !json.optBoolean("hasMore", false)
            serverPageShown = true
            // The cache is saved after each latest page, so the next opening starts from these
            // rows.
            saveCache()
            scrollToEnd()
        }
    }

    /** 滑到顶：从最早一条往前取一页。 */
    private fun loadEarlier() {
        // Earlier pages are only fetched once a server page is shown, when no fetch is running,
        // and while the server still reports more.
        if (!serverPageShown || loadingEarlier || noEarlier) return
        val before = adapter.earliestMsgKey()
        // Returns when there is no earliest msgKey to use as the cursor.
        if (before.isEmpty()) return
        loadingEarlier = true
        val indicator = findViewById<TextView>(R.id.indicator_load_earlier)
        indicator.setText(R.string.chat_loading_earlier)
        indicator.visibility = View.VISIBLE
        fetchPage(before) { ok, json ->
            loadingEarlier = false
            if (!ok || json == null) {
                indicator.visibility = View.GONE
                LwHint.show(this, R.string.chat_fetch_failed, error = true)
                return@fetchPage
            }
            val added = adapter.prependBubbles(json.optJSONArray("messages"))
            noEarlier = !json.optBoolean("hasMore", false)
            when {
                noEarlier -> indicator.setText(R.string.chat_no_earlier)
                // When the server says there is more but this page added nothing new, the
                // indicator says so and stays visible.
                added == 0 -> indicator.setText(R.string.chat_earlier_none_this_time)
                else -> indicator.visibility = View.GONE
            }
            // 停在原来最早那条上，不连着往前翻
            if (added > 0) (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(added, 0)
        }
    }

    private fun applyChatInfo(chat: JSONObject) {
        // A missing "archived" field keeps the current value. An empty translateLang makes the
        // chat follow the default language.
        archived = chat.optBoolean("archived", archived)
        findViewById<View>(R.id.text_chat_archived).visibility = if (archived) View.VISIBLE else View.GONE
        chatLang = cleanString(chat, "translateLang")
        renderLang()
    }

    private fun saveCache() {
        // Only the last 200 rows are stored, and nothing is saved without a token.
        if (token.isNotEmpty()) MessagesCache.save(this, token, accountId, contactKey, adapter.cacheRows(CACHE_TAIL))
    }

    private fun scrollToEnd() {
        if (adapter.itemCount > 0) list.scrollToPosition(adapter.itemCount - 1)
    }

    // ---- 发送 ----

    private fun onSendTap() {
        val text = input.text.toString().trim()
        // 草稿为空时发送键即语音键
        if (text.isEmpty() && canCompose != false) {
            toggleVoicePanel()
            return
        }
        // Returns when composing is blocked or a deferred send is still waiting, so a second tap
        // cannot send the draft twice.
        if (text.isEmpty() || canCompose == false || sendTapInFlight) return
        if (!translateSwitch.isChecked) {
            doSendText(translateSwitch, this, text)
            return
        }
        val lang = targetLang()
        // A ready translation is reused only if the text, language and tone all match the current
        // values.
        if (text == preTransSrc && lang == preTransLang && tone == preTransTone && preTransResult.isNotEmpty()) {
            doSendText(translateSwitch, this, text)
            return
        }
        // 译文未就绪：立刻译，等到就绪或超时再发
        sendTapInFlight = true
        input.removeCallbacks(preTransRunnable)
        preTranslate()
        // The deferred send receives a deadline 4000 ms after now on the elapsedRealtime clock, so
        // changes to the wall clock do not affect the wait.
        input.post(DeferredSendRunnable(text, this, lang, tone, SystemClock.elapsedRealtime() + PRE_TRANS_WAIT_MS, input, translateSwitch))
    }

    /** 发一条文字：[text] 是发出去的，[source] 是打的原文（无翻译时为空）；带上回复条引用的消息。 */
    internal fun sendText(text: String, source: String) {
        // The quote is captured before clearReply runs at the end of this method.
        val quoted = replyTo?.let { quotedOf(it) }
        val payload = JSONObject().put("text", text)
        if (source.isNotEmpty()) payload.put("sourceText", source)
        if (quoted != null) payload.put("quoted", quoted)
        enqueueSend("text", Sns.CAP_SEND_MESSAGE, payload, text, source, quoted)
        input.setText("")
        clearReply()
    }

    /**
     * 发送入队：补齐 [payload] 的 taskId / type / accountId / target，记进 SendQueue（resubmitJson = 该 task.submit），
     * [pendingText] 非空时加发送中气泡，再经实时连接提交。媒体发送用自己的 [kind]、[type] 与 payload 复用。
     */
    internal fun enqueueSend(kind: String, type: String, payload: JSONObject, pendingText: String,
                             pendingSource: String = "", quoted: JSONObject? = null): String {
        // The "send-" prefix with a random UUID makes each send attempt a distinct task. retrySend
        // mints a new one.
        val taskId = "send-" + UUID.randomUUID()
        payload.put("taskId", taskId).put("type", type).put("accountId", accountId)
            .put("target", JSONObject().put("chatRef", JSONObject().put("contactKey", contactKey).put("contactTitle", contactTitle)))
        SendQueue.enqueue(SendQueue.Intent(taskId, accountId, contactKey, kind).apply {
            this.pendingText = pendingText
            this.pendingSource = pendingSource
            quotedJson = quoted?.toString().orEmpty()
            // The full task.submit payload is stored so that retrySend can resubmit it unchanged
            // apart from the taskId.
            resubmitJson = payload.toString()
        })
        // An empty pendingText adds no pending bubble, as for sends whose bubble is handled
        // elsewhere.
        if (pendingText.isNotEmpty()) adapter.addPending(MessagesAdapter.Pending(taskId, pendingText, pendingSource, quoted))
        scrollToEnd()
        // The entry is enqueued before the submit, so any result for this taskId finds it in
        // SendQueue.
        submit(taskId, payload)
        return taskId
    }

    // 实时连接不在时任务留在队列里等：重连后 SendQueue 重投（hello.ok），等待期间长按气泡可撤回
    private fun submit(taskId: String, payload: JSONObject) {
        // The task is marked submitted only when RtHub accepts the frame. Otherwise it stays
        // queued.
        if (RtHub.send("task.submit", payload)) SendQueue.markSubmitted(taskId)
    }

    /** SendQueue 有变化（主线程）：发出 → 换成真气泡；失败 → 重试态；超过 60 s → 较慢提示。 */
    private fun onSendChanged(taskId: String) {
        if (isDestroyed) return
        // Changes for other chats, or for entries already gone from SendQueue, are ignored.
        val entry = SendQueue.intentOf(taskId) ?: return
        if (entry.accountId != accountId || entry.contactKey != contactKey) return
        when (entry.state) {
            "sent" -> {
                adapter.removePending(taskId)
                // Without a resulting msgKey, only the pending bubble is removed and no sent
                // bubble is added.
                if (entry.resultMsgKey.isEmpty()) return
                // The bubble text falls back to the pending text, and the time falls back to now
                // when the result carries none.
                val row = JSONObject().put("msgKey", entry.resultMsgKey).put("direction", "out")
                    .put("text", entry.resultSentText.ifEmpty { entry.pendingText })
                    .put("at", entry.resultAt.ifEmpty { Instant.now().toString() }).put("status", "sent")
                // The typed original is stored as "translated", so the bubble can show it
                // alongside the sent text.
                if (entry.resultSourceText.isNotEmpty()) row.put("translated", entry.resultSourceText)
                if (entry.quotedJson.isNotEmpty()) row.put("quoted", JSONObject(entry.quotedJson))
                sentMediaOf(entry, row)
                adapter.addFromEvent(row)
                saveCache()
                scrollToEnd()
            }
            "failed" -> {
                adapter.markPendingFailed(taskId, entry.note)
                // Consumed right away, so the same failure is not reported again when
                // reconcilePending runs on the next resume.
                SendQueue.consumeFailures(accountId, contactKey)
            }
            else -> if (entry.slow) adapter.markPendingSlow(taskId)
        }
    }

    /** 点失败气泡：换新 taskId 重新入队提交，气泡原位复用。 */
    private fun retrySend(oldId: String) {
        val old = SendQueue.intentOf(oldId) ?: return
        // 上传的图片 / 视频没有 task.submit 可重投：重新上传
        val payload = runCatching { JSONObject(old.resubmitJson) }.getOrNull() ?: return retryUpload(oldId)
        val newId = "send-" + UUID.randomUUID()
        payload.put("taskId", newId)
        // The old entry is removed and its quick-media item moved to the new id before the new
        // entry is enqueued.
        SendQueue.remove(oldId)
        quickMediaSends.remove(oldId)?.let { quickMediaSends[newId] = it }
        SendQueue.enqueue(SendQueue.Intent(newId, old.accountId, old.contactKey, old.kind).apply {
            pendingText = old.pendingText
            pendingSource = old.pendingSource
            quotedJson = old.quotedJson
            voiceDuration = old.voiceDuration
            resubmitJson = payload.toString()
        })
        // The failed bubble is switched to the new id in place, not removed and added again.
        adapter.retryPending(oldId, newId)
        submit(newId, payload)
    }

    /** 长按发送中气泡：还没交到服务端的可以撤回。 */
    private fun offerWithdraw(taskId: String) {
        // The check runs before the dialog opens. withdraw checks again on confirm, because the
        // task may have been submitted while the dialog was open.
        if (!SendQueue.canWithdraw(taskId)) {
            LwHint.show(this, R.string.send_withdraw_too_late)
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.send_withdraw_title)
            .setMessage(getString(R.string.send_withdraw_body, adapter.pendingOf(taskId)?.text.orEmpty()))
            .setNegativeButton(R.string.dialog_cancel, null)
            .setPositiveButton(R.string.send_withdraw_ok) { _, _ ->
                if (SendQueue.withdraw(taskId)) adapter.removePending(taskId)
                else LwHint.show(this, R.string.send_withdraw_too_late)
            }
            .show()
    }

    /** 发送键：草稿空与非空两种样子。 */
    internal fun renderSendKey(empty: Boolean) {
        findViewById<View>(R.id.btn_send).alpha = if (empty) 0.45f else 1f
    }

    // ---- 预翻译 ----

    private fun targetLang(): String = chatLang.ifEmpty { defaultLang }.ifEmpty { "en" }

    private fun renderLang() {
        val btn = findViewById<TextView>(R.id.btn_target_lang)
        btn.text = Langs.labelOf(targetLang())
        btn.visibility = if (translateSwitch.isChecked) View.VISIBLE else View.GONE
    }

    /** 把草稿按本聊天的目标语言和用户语气译好，记进 preTrans*。 */
    private fun preTranslate() {
        val src = input.text.toString().trim()
        // Nothing is requested while translation is off, the draft is empty, or there is no token.
        if (!translateSwitch.isChecked || src.isEmpty() || token.isEmpty()) return
        val lang = targetLang()
        // The tone is captured now, so the result is recorded under the settings it was requested
        // with.
        val t = tone
        // Skips the request when a result for exactly this text, language and tone is already
        // stored.
        if (src == preTransSrc && lang == preTransLang && t == preTransTone && preTransResult.isNotEmpty()) return
        val body = JSONObject().put("accountId", accountId).put("contactKey", contactKey)
            .put("text", src).put("lang", lang).put("tone", t)
        ApiClient.postJson("/rt/app/translate-draft", body, token) { ok, json, _ ->
            val out = json?.let { cleanString(it, "text") }.orEmpty()
            if (ok && out.isNotEmpty()) main.post {
                // Stored with the values from request time. A late reply for an older draft is
                // kept under that older text and will not match a newer draft.
                preTransSrc = src
                preTransLang = lang
                preTransTone = t
                preTransResult = out
            }
        }
    }

    private fun pickLang() {
        LangPickerSheet.show(this, getString(R.string.lang_pick_title), getString(R.string.lang_follow_default_item), chatLang) { code ->
            chatLang = code
            renderLang()
            input.removeCallbacks(preTransRunnable)
            input.post(preTransRunnable)
            ApiClient.putChatTranslateLang(token, accountId, contactKey, code) { ok ->
                if (!ok) main.post { toastError(getString(R.string.chat_fetch_failed)) }
            }
        }
    }

    // ---- 回复、删除 ----

    private fun authorOf(m: MessagesAdapter.Msg): String =
        if (m.direction == "out") accountName else m.authorName.ifEmpty { contactTitle }

    /**
     * For media messages with no text, the quoted text falls back to the translated text.
     */
    private fun quotedOf(m: MessagesAdapter.Msg): JSONObject = JSONObject().put("text", m.text.ifEmpty { m.translated })
        .put("author", authorOf(m)).put("msgKey", m.msgKey).put("mediaType", m.mediaType)

    private fun showReply(m: MessagesAdapter.Msg) {
        replyTo = m
        findViewById<View>(R.id.reply_bar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.reply_bar_author).text = authorOf(m)
        findViewById<TextView>(R.id.reply_bar_text).text = m.text.ifEmpty { m.translated }
        // Icon 0 means the message has no media type with an icon, so the media row is hidden.
        val icon = when (m.mediaType) {
            "image", "sticker" -> R.drawable.ic_pick_image
            "video" -> R.drawable.ic_pick_video
            "audio" -> R.drawable.ic_voice_mic
            "document" -> R.drawable.ic_doc
            else -> 0
        }
        findViewById<View>(R.id.reply_bar_media).visibility = if (icon != 0) View.VISIBLE else View.GONE
        if (icon != 0) findViewById<ImageView>(R.id.reply_bar_icon).setImageResource(icon)
        input.requestFocus()
    }

    private fun clearReply() {
        replyTo = null
        findViewById<View>(R.id.reply_bar).visibility = View.GONE
    }

    /** 删除对话框：仅为我；自己的消息（或会话允许删别人的）还可为所有人删除。 */
    private fun confirmDelete(m: MessagesAdapter.Msg) {
        val v = layoutInflater.inflate(R.layout.dialog_delete_message, null)
        val own = m.direction == "out"
        v.findViewById<TextView>(R.id.delete_msg_title)
            .setText(if (own) R.string.msg_delete_title_own else R.string.msg_delete_title_from)
        val everyone = v.findViewById<View>(R.id.btn_delete_everyone)
        // The button is hidden for revoked messages. For incoming messages it also needs
        // canDeleteOthers to be true; null hides it.
        everyone.visibility = if (!m.revoked && (own || canDeleteOthers == true)) View.VISIBLE else View.GONE
        // 本机缓存的媒体随消息一起清掉（DeletedMsgSync），这里只是告知
        v.findViewById<CheckBox>(R.id.delete_msg_clear_media).apply {
            visibility = if (m.mediaType.isNotEmpty()) View.VISIBLE else View.GONE
            isChecked = true
            // The checkbox is always checked and disabled, so it only informs the user.
            isEnabled = false
        }
        val d = AlertDialog.Builder(this).setView(v).create()
        everyone.setOnClickListener { d.dismiss(); submitDelete(m.msgKey, "everyone") }
        v.findViewById<View>(R.id.btn_delete_me).setOnClickListener { d.dismiss(); submitDelete(m.msgKey, "me") }
        v.findViewById<View>(R.id.btn_delete_cancel).setOnClickListener { d.dismiss() }
        d.show()
    }

    private fun submitDelete(msgKey: String, mode: String) {
        LwHint.show(this, R.string.msg_delete_sending)
        val body = JSONObject().put("accountId", accountId).put("contactKey", contactKey).put("msgKey", msgKey).put("mode", mode)
        ApiClient.postJson("/rt/app/messages/delete", body, token) { ok, _, error ->
            main.post {
                if (isDestroyed) return@post
                if (!ok) toastError(error.orEmpty())
                SubmitDeleteCallback(mode, this, msgKey)(ok)
            }
        }
    }

    /** 删除成功后更新列表：为所有人 = 撤回占位，仅为我 = 移除（与缓存规则一致）。 */
    internal fun applyRemovedOnScreen(msgKey: String, everyone: Boolean) {
        if (everyone) adapter.markRevoked(msgKey) else adapter.removeByKey(msgKey)
    }

    internal fun toastError(msg: String) {
        LwHint.show(this, msg, error = true)
    }

    // ---- 顶栏：更多、搜索、不能发言 ----

    private fun showMoreMenu(anchor: View) {
        val items = ArrayList<Pair<String, () -> Unit>>()
        items.add(getString(R.string.cp_title) to {
            startActivity(Intent(this, CustomerProfileActivity::class.java)
                .putExtra("accountId", accountId).putExtra("contactKey", contactKey)
                .putExtra("contactTitle", contactTitle)
                .putExtra("avatarVersion", intent.getStringExtra("avatarVersion").orEmpty())
                .putExtra("accountName", accountName).putExtra("sns", sns))
        })
        items.add(getString(R.string.tags_dialog_title) to { showTagsDialog() })
        if (TabsActivity.accountCan(accountId, Sns.CAP_SET_ARCHIVE, sns)) {
            items.add(getString(if (archived) R.string.menu_unarchive else R.string.menu_archive) to {
                val target = !archived
                ArchiveRepo.setArchive(this, accountId, contactKey, contactTitle, target) { ok ->
                    if (ok) applyChatInfo(JSONObject().put("archived", target).put("translateLang", chatLang))
                }
            })
        }
        MsgMenuPopup.show(anchor, items)
    }

    private fun setUpSearch() {
        val box = findViewById<EditText>(R.id.input_chat_search)
        val open = findViewById<View>(R.id.btn_chat_search)
        val close = findViewById<View>(R.id.btn_chat_search_close)
        val title = findViewById<View>(R.id.text_title)
        fun show(on: Boolean) {
            box.visibility = if (on) View.VISIBLE else View.GONE
            close.visibility = box.visibility
            title.visibility = if (on) View.GONE else View.VISIBLE
            open.visibility = title.visibility
            // Opening or closing the search box restarts the search from the newest message.
            searchHit = -1
            if (on) box.requestFocus() else box.setText("")
        }
        open.setOnClickListener { show(true) }
        close.setOnClickListener { show(false) }
        box.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH || action == EditorInfo.IME_NULL) searchInChat(box.text.toString().trim())
            true
        }
    }

    /** 从上次命中处往更早找含 [q] 的消息（原文或译文），滚到那条；没有则提示。 */
    private fun searchInChat(q: String) {
        if (q.isEmpty()) return
        val rows = adapter.cacheRows(Int.MAX_VALUE)
        // Example: with 50 rows, the first search starts at index 49. After a hit at 40, the next
        // search starts at 39.
        val from = if (searchHit in 0 until rows.length()) searchHit - 1 else rows.length() - 1
        for (i in from downTo 0) {
            val r = rows.optJSONObject(i) ?: continue
            // The match ignores case and checks both the message text and its translation.
            if (!cleanString(r, "text").contains(q, true) && !cleanString(r, "translated").contains(q, true)) continue
            val idx = adapter.indexOfKey(r.optString("msgKey"))
            // Rows whose key is not currently in the adapter are skipped.
            if (idx < 0) continue
            searchHit = i
            list.scrollToPosition(idx)
            return
        }
        // With no earlier match, the position resets, so the next search starts again from the
        // newest message.
        searchHit = -1
        LwHint.show(this, R.string.chat_search_no_result)
    }

    /** canCompose 为 false 时以提示条替换输入区：composeBlock 对应的 compose_block_* 文案，否则 composeText。 */
    private fun renderCompose() {
        val blocked = canCompose == false
        findViewById<View>(R.id.compose_blocked_bar).visibility = if (blocked) View.VISIBLE else View.GONE
        findViewById<View>(R.id.input_area).visibility = if (blocked) View.GONE else View.VISIBLE
        if (!blocked) return
        // A pending reply is dropped when composing becomes blocked.
        clearReply()
        // Looks up the string resource named "compose_block_" plus the block code. If no such
        // resource exists, it falls back to composeText and then to the generic text.
        val id = if (composeBlock.isEmpty()) 0 else resources.getIdentifier("compose_block_$composeBlock", "string", packageName)
        findViewById<TextView>(R.id.text_compose_blocked).text = when {
            id != 0 -> getString(id)
            composeText.isNotEmpty() -> composeText
            else -> getString(R.string.compose_block_unavailable)
        }
    }

    // 引用缩略图的 key 可能不在列表里：只看这一项，类型按点开的回调
    private fun openViewer(key: String, isVideo: Boolean) {
        // Keys not found in the adapter's media list open as a single item, typed by the callback
        // that opened it.
        val items = adapter.mediaItems().takeIf { l -> l.any { it.msgKey == key } } ?: listOf(MediaViewer.Item(key, isVideo))
        MediaViewer.open(this, accountId, contactKey, contactTitle, items, key)
    }

    // ---- 实时事件（RT 线程 → 主线程） ----

    override fun onRtState(connected: Boolean) {
        // Connection changes only matter to an open media sheet. Nothing else on this screen
        // redraws.
        main.post { quickMedia?.onConnectionChanged() }
    }

    override fun onRtEvent(type: String, data: JSONObject) {
        main.post { if (!isDestroyed) onRtMain(type, data) }
    }

    private fun onRtMain(type: String, data: JSONObject) {
        when (type) {
            "task.result" -> {
                val taskId = data.optString("taskId")
                // Only a "queued" status updates SendQueue here. Every task result is also passed
                // to ArchiveRepo.
                if (data.optString("status") == "queued") SendQueue.markQueued(taskId)
                ArchiveRepo.onTaskResult(taskId, data.optString("status"), cleanString(data, "error"))
                return
            }
            // 打开着的素材库跟随电脑端状态与素材变动
            "host.status" -> {
                quickMedia?.onHostStatus(cleanString(data, "hostId"), data.optBoolean("online"))
                return
            }
            "quickmedia.updated" -> {
                quickMedia?.onQuickMediaUpdated(cleanString(data, "hostId"))
                return
            }
            // 重连后补上断线期间的消息
            "hello.ok" -> {
                // Reloads after a reconnect only once a server page is shown. Before that, the
                // first loadLatest is still pending.
                if (serverPageShown) loadLatest()
                return
            }
        }
        // The contactKey is taken from chatRef, or from the top-level field when chatRef has none.
        val key = data.optJSONObject("chatRef")?.let { cleanString(it, "contactKey") }.orEmpty()
            .ifEmpty { cleanString(data, "contactKey") }
        if (cleanString(data, "accountId") != accountId || key != contactKey) return
        val msgKey = cleanString(data, "msgKey")
        when (type) {
            "message.inbound" -> {
                adapter.addFromEvent(data)
                saveCache()
                scrollToEnd()
            }
            "message.deleted" -> adapter.removeByKey(msgKey)
            "message.revoked" -> adapter.markRevoked(msgKey)
            "message.edited" -> adapter.applyEdit(msgKey, cleanString(data, "text"), (data.opt("editedAt") as? Number)?.toLong() ?: 0L)
            "message.patch" -> if (adapter.applyPatch(data)) saveCache()
            "chat.compose" -> {
                // A non-Boolean value gives null, which renderCompose treats as allowed.
                canCompose = data.opt("canCompose") as? Boolean
                composeBlock = cleanString(data, "composeBlock")
                composeText = cleanString(data, "composeText")
                renderCompose()
            }
            "chat.renamed" -> data.optJSONObject("chatRef")?.let { cleanString(it, "contactTitle") }
                ?.takeIf { it.isNotEmpty() }?.let {
                    contactTitle = it
                    findViewById<TextView>(R.id.text_title).text = it
                }
        }
    }

    /**
     * Form-style encoding, so a space becomes "+".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}

/** 发送草稿 [text]：翻译开着且译文就是为这段草稿做的，发译文、原文作第二行；否则照发原文。 */
internal fun doSendText(translateSwitch: SwitchCompat, activity: ChatActivity, text: String) {
    // Only the draft text is compared here. For example, the draft "hi" with a stored result for
    // "hi" sends the translation with "hi" as its source.
    val translated = translateSwitch.isChecked && activity.preTransSrc == text && activity.preTransResult.isNotEmpty()
    if (translated) activity.sendText(activity.preTransResult, text) else activity.sendText(text, "")
}
