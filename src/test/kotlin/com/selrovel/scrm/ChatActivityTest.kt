/*
 * Robolectric tests of ChatActivity against the TestBackend server: history from cache and then
 * pages, sending with pending bubbles and retry, queueing while offline, translated sends, replies
 * and delete for everyone, inbound messages versus notifications, and the blocked composer.
 * Helpers seed a wa1 chat whose messages alternate inbound and outbound a minute apart, open the
 * screen with the intent extras it reads, and scroll rows into view to reach their holders. Most
 * checks wait on the adapter or on the rows the server stored, because sends and loads finish
 * asynchronously.
 */
package com.selrovel.scrm

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selrovel.scrm.standin.StandInBackend
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val server get() = TestBackend.server
    /**
     * Base time of seeded messages; message i is stamped i minutes after it.
     */
    private val t0 = Instant.parse("2026-01-01T00:00:00Z")

    @Before fun host() { TestBackend.host() }

    @After fun stopRealtime() { RtHub.stop() }

    /**
     * rt = false logs in without the realtime link, for tests that control the link or start the
     * service themselves.
     */
    private fun login(rt: Boolean = true): String {
        val token = TestBackend.logIn(rt)
        return token
    }

    private fun chat(key: String, vararg texts: String): StandInBackend.Chat {
        val c = StandInBackend.Chat("wa1", key, "Kim")
        synchronized(server.chats) { server.chats += c }
        // Keys are "$key-$i" and even indices are inbound, so "$key-0" is always the first,
        // inbound message.
        texts.forEachIndexed { i, t ->
            server.addMessage("wa1", key, JSONObject().put("msgKey", "$key-$i").put("text", t)
                .put("direction", if (i % 2 == 0) "in" else "out").put("at", t0.plusSeconds(i * 60L).toString()))
        }
        return c
    }

    private fun open(key: String): ActivityController<ChatActivity> = Robolectric.buildActivity(ChatActivity::class.java,
        Intent(app, ChatActivity::class.java).putExtra("accountId", "wa1").putExtra("contactKey", key)
            .putExtra("contactTitle", "Kim").putExtra("accountName", "销售一号").putExtra("sns", "whatsapp"))

    private fun loaded(a: ChatActivity, key: String): ChatActivity {
        // History counts as loaded once the first seeded key is in the adapter.
        TestBackend.waitFor("history") { a.adapter.indexOfKey("$key-0") >= 0 }
        return a
    }

    private fun holder(a: ChatActivity, pos: Int): MessagesAdapter.Holder {
        // View holders exist only for laid-out rows, so the row is scrolled to before the wait.
        a.list.scrollToPosition(pos)
        TestBackend.waitFor("row $pos") { a.list.findViewHolderForAdapterPosition(pos) != null }
        return a.list.findViewHolderForAdapterPosition(pos) as MessagesAdapter.Holder
    }

    private fun serverRow(key: String, text: String) = server.messagesOf("wa1", key).firstOrNull { it.optString("text") == text }

    private fun send(a: ChatActivity, text: String) {
        a.input.setText(text)
        a.findViewById<View>(R.id.btn_send).performClick()
    }

    /** Long-presses a row's bubble and taps the menu item [label]. */
    private fun menu(a: ChatActivity, pos: Int, label: Int) {
        holder(a, pos).bubble.performLongClick()
        // The long-press menu is a popup window whose content is a row of TextViews; the one whose
        // text matches the label is clicked.
        val bar = shadowOf(app).latestPopupWindow.contentView as ViewGroup
        (0 until bar.childCount).map { bar.getChildAt(it) }
            .first { (it as? TextView)?.text == app.getString(label) }.performClick()
    }

    @Test fun openShowsCachedRowsFirstThenTheLatestPageAndEarlierOnScrollUp() {
        val token = login(rt = false)
        // 35 messages with a page size of 30: the latest page holds chat-h-5..chat-h-34, and
        // scrolling up fetches the remaining 5.
        chat("chat-h", *Array(35) { "m$it" })
        MessagesCache.save(app, token, "wa1", "chat-h", JSONArray().put(JSONObject().put("msgKey", "chat-h-gone")
            .put("direction", "in").put("text", "cached").put("at", t0.plusSeconds(3600).toString())))
        // Holding the stand-in's message list keeps the page from answering until the cache showed.
        val c = synchronized(server.messages) {
            // After create alone, the adapter's first row is the cached chat-h-gone row, not a
            // fetched one.
            open("chat-h").create().also { assertEquals("chat-h-gone", it.get().adapter.msgKeyAt(0)) }
        }
        val a = c.start().resume().visible().get()
        // The cached row disappears once the fetched page replaces the list.
        TestBackend.waitFor("latest page") { a.adapter.indexOfKey("chat-h-gone") < 0 }
        assertEquals(30, a.adapter.itemCount)
        assertEquals(listOf("chat-h-5", "chat-h-34"), listOf(a.adapter.msgKeyAt(0), a.adapter.msgKeyAt(29)))
        // The cache is rewritten with the 30 rows of that page.
        assertEquals(30, MessagesCache.load(app, token, "wa1", "chat-h").length())

        a.list.scrollToPosition(0)
        // The earlier page brings the count to 35, and the indicator then says nothing earlier
        // remains.
        TestBackend.waitFor("earlier page") { a.adapter.itemCount == 35 }
        assertEquals("chat-h-0", a.adapter.msgKeyAt(0))
        assertEquals(app.getString(R.string.chat_no_earlier), a.findViewById<TextView>(R.id.indicator_load_earlier).text.toString())
    }

    @Test fun sentTextReplacesItsPendingBubbleAndAFailureRetries() {
        login()
        val chat = chat("chat-s", "hi")
        val a = loaded(open("chat-s").setup().get(), "chat-s")
        send(a, "hello")
        // The pending bubble shows as soon as the text is sent, before the server answers.
        assertTrue(a.adapter.hasSendingPending())
        // The send counts as done once the server's msgKey for "hello" is in the adapter, which
        // leaves two rows: hi and hello.
        TestBackend.waitFor("sent") { serverRow("chat-s", "hello")?.let { a.adapter.indexOfKey(it.optString("msgKey")) } ?: -1 >= 0 }
        assertEquals(2, a.adapter.itemCount)

        // canCompose = false makes the server refuse sends; setting it back to null restores the
        // default before the retry.
        chat.canCompose = false
        send(a, "again")
        TestBackend.waitFor("failed") { SendQueue.pendingOf("wa1", "chat-s").any { it.state == "failed" } }
        // Position 2 follows hi and hello.
        val failed = holder(a, 2)
        assertTrue(failed.meta.text.startsWith(app.getString(R.string.msg_send_retry)))
        chat.canCompose = null
        // Tapping the failed bubble retries; afterwards no pending bubble or queued entry may
        // remain.
        failed.bubble.performClick()
        TestBackend.waitFor("retried") { serverRow("chat-s", "again")?.let { a.adapter.indexOfKey(it.optString("msgKey")) } ?: -1 >= 0 }
        assertTrue(!a.adapter.hasSendingPending() && SendQueue.pendingOf("wa1", "chat-s").isEmpty())
    }

    @Test fun aTextWaitsForTheLinkCanBeWithdrawnAndGoesOutOnReconnect() {
        val token = login(rt = false)
        chat("chat-w", "hi")
        val a = loaded(open("chat-w").setup().get(), "chat-w")
        send(a, "take back")
        // With no realtime link the text stays queued; a long press on it opens a dialog whose
        // positive button withdraws it.
        holder(a, 1).bubble.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))   // AlertDialog hands button clicks on by a message
        assertEquals(1, a.adapter.itemCount)

        send(a, "later")
        // Starting the link sends the queued "later"; the withdrawn text never reaches the server.
        RtHub.start(token)
        TestBackend.waitFor("sent on reconnect") { serverRow("chat-w", "later")?.let { a.adapter.indexOfKey(it.optString("msgKey")) } ?: -1 >= 0 }
        assertEquals(listOf("hi", "later"), server.messagesOf("wa1", "chat-w").map { it.optString("text") })
    }

    @Test fun translationOnSendsTheDraftsTranslationAndShowsBothLines() {
        login()
        // The chat's translate language is ja, so with translation on, the server stores the text
        // as "[ja] 你好" and keeps the draft under translated.
        chat("chat-t", "hi").translateLang = "ja"
        val a = loaded(open("chat-t").setup().get(), "chat-t")
        a.translateSwitch.performClick()
        assertEquals(Langs.labelOf("ja"), a.findViewById<TextView>(R.id.btn_target_lang).text.toString())
        send(a, "你好")
        TestBackend.waitFor("sent") { serverRow("chat-t", "[ja] 你好")?.let { a.adapter.indexOfKey(it.optString("msgKey")) } ?: -1 >= 0 }
        assertEquals("你好", serverRow("chat-t", "[ja] 你好")!!.optString("translated"))
        val h = holder(a, 1)
        assertEquals("[ja] 你好", h.text.text.toString())
        assertEquals("你好", h.translated.text.toString())
    }

    @Test fun replyQuotesTheMessageAndDeleteForEveryoneRevokesIt() {
        val token = login()
        // Seeds 在吗 as inbound row 0 and mine as outbound row 1.
        chat("chat-r", "在吗", "mine")
        val a = loaded(open("chat-r").setup().get(), "chat-r")
        menu(a, 0, R.string.reply_action)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.reply_bar).visibility)
        assertEquals("在吗", a.findViewById<TextView>(R.id.reply_bar_text).text.toString())
        send(a, "好的")
        // Waiting until nothing is pending makes the reply-bar check run after the send completes.
        TestBackend.waitFor("reply sent") { serverRow("chat-r", "好的") != null && !a.adapter.hasSendingPending() }
        // The stored reply's quoted msgKey points at the message it answered.
        assertEquals("chat-r-0", serverRow("chat-r", "好的")!!.optJSONObject("quoted")!!.optString("msgKey"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.reply_bar).visibility)

        menu(a, 1, R.string.msg_delete_action)
        // Delete for everyone is picked in a dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_delete_everyone).performClick()
        TestBackend.waitFor("revoked") { holder(a, 1).text.text.startsWith(app.getString(R.string.msg_revoked_out)) }
        val cached = MessagesCache.load(app, token, "wa1", "chat-r")
        val row = (0 until cached.length()).map { cached.getJSONObject(it) }.first { it.optString("msgKey") == "chat-r-1" }
        // The cached row is marked revoked and its text is dropped.
        assertTrue(row.optBoolean("revoked") && !row.has("text"))
    }

    @Test fun inboundMessageOfTheOpenChatShowsWithoutNotification() {
        login(rt = false)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        chat("chat-i", "hi")
        // The realtime service delivers inbound messages and posts notifications.
        Robolectric.buildService(RtService::class.java).create().startCommand(0, 1)
        TestBackend.waitFor("realtime") { RtHub.connected }
        val c = open("chat-i").setup()
        val a = loaded(c.get(), "chat-i")
        val row = server.contactWrites("wa1", "chat-i", "hi there")
        TestBackend.waitFor("inbound") { a.adapter.indexOfKey(row.optString("msgKey")) >= 0 }
        val nm = app.getSystemService(NotificationManager::class.java)
        // Looks through every notification posted for one whose text extra matches.
        fun notified(text: String) = shadowOf(nm).allNotifications
            .any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == text }
        assertTrue(!notified("hi there"))

        // Once the chat leaves the front the same path notifies.
        c.pause()
        server.contactWrites("wa1", "chat-i", "later")
        TestBackend.waitFor("notification") { notified("later") }
    }

    @Test fun blockedComposerShowsTheBlockTextUntilTheChatMayComposeAgain() {
        login()
        chat("chat-b", "hi")
        // The extras are added before setup so onCreate reads them.
        val a = open("chat-b").also { it.intent.putExtra("canCompose", false).putExtra("composeBlock", "tg_banned") }.setup().get()
        assertEquals(View.GONE, a.findViewById<View>(R.id.input_area).visibility)
        assertEquals(app.getString(R.string.compose_block_tg_banned), a.findViewById<TextView>(R.id.text_compose_blocked).text.toString())
        // A chat.compose push for this account and chat with canCompose true brings the composer
        // back.
        server.push("chat.compose", JSONObject().put("accountId", "wa1").put("canCompose", true)
            .put("chatRef", JSONObject().put("contactKey", "chat-b")))
        TestBackend.waitFor("composer back") { a.findViewById<View>(R.id.input_area).visibility == View.VISIBLE }
        assertEquals(View.GONE, a.findViewById<View>(R.id.compose_blocked_bar).visibility)
    }
}
