/*
 * Robolectric tests of the chat list screens, run against the in-process server held by
 * TestBackend. setUp clears every chat, message and tag whose key starts with "ch-" and rebuilds a
 * fixed set of four chats on account wa1, then logs in. Each test opens TabsActivity (and
 * sometimes ChatActivity or ArchivedChatsActivity) and drives it with clicks, long-press menus,
 * search text or server pushes. Because loading and realtime delivery are asynchronous, the tests
 * poll with TestBackend.waitFor instead of asserting at once. RtHub is stopped after every test,
 * since several tests start it.
 */
package com.selrovel.scrm

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrovel.scrm.standin.StandInBackend
import com.selrovel.scrm.standin.installChats
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu

// A tall screen, so every row of the list is laid out.
@Config(qualifiers = "w360dp-h1400dp")
@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    /**
     * A getter rather than a stored value, so each use reads the application of the test that is
     * currently running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val server get() = TestBackend.server

    @Before fun setUp() {
        TestBackend.host()
        // Fresh chats of this area: pinned old one, newest outgoing, older incoming with unread, one archived.
        synchronized(server.chats) { server.chats.removeAll { it.contactKey.startsWith("ch-") } }
        // Messages are removed by the same "ch-" prefix as the chats, so that earlier runs cannot
        // leave stale previews or unread counts behind. Each mutation holds the list's own
        // monitor, so it cannot interleave with other code that locks the same list.
        synchronized(server.messages) { server.messages.removeAll { it.optString("contactKey").startsWith("ch-") } }
        // A single instant is taken so that all the minute offsets below are measured from the
        // same point.
        val now = Instant.now()
        // Adds a chat on account wa1, lets the block set its flags, and gives it one message
        // stamped mins minutes before now. For example, mins = 180 gives now minus 10800 seconds.
        fun add(key: String, title: String, mins: Long, dir: String, text: String, block: StandInBackend.Chat.() -> Unit = {}) {
            synchronized(server.chats) { server.chats += StandInBackend.Chat("wa1", key, title).apply(block) }
            server.addMessage("wa1", key, JSONObject().put("direction", dir).put("text", text).put("at", now.minusSeconds(mins * 60).toString()))
        }
        // This chat is the oldest, at 3000 minutes, so its place at the top of the list can only
        // come from being pinned.
        add("ch-pin", "置顶客户", 3000, "in", "早")  { pinned = true }
        add("ch-new", "新客户", 1, "out", "好的")
        add("ch-old", "老客户", 180, "in", "价格多少") { unread = 2 }
        // This chat is archived and holds the only unread outside the main list, so it shows up
        // solely through the archived row.
        add("ch-arch", "归档客户", 60, "in", "再见") { archived = true; unread = 1 }
        // The tag definition is removed before it is re-added, so it exists exactly once however
        // often setUp runs.
        synchronized(server.tagDefs) { server.tagDefs.removeAll { it.optString("id") == "ch-vip" }; server.tagDefs += JSONObject().put("id", "ch-vip").put("name", "VIP") }
        // Tag assignments are keyed as "account|contactKey".
        server.tagAssign["wa1|ch-new"] = listOf("ch-vip")
        // Logging in comes last, so the first load already sees the data prepared above.
        TestBackend.logIn()
    }

    @After fun stopRealtime() { RtHub.stop() }

    /**
     * Returns only after the ch-old row is on screen. Every test that uses this helper therefore
     * starts from a fully loaded list.
     */
    private fun tabs(): Activity = Robolectric.buildActivity(TabsActivity::class.java).setup().get().also { a ->
        TestBackend.waitFor("chat list") { titles(a.findViewById(R.id.list_chats)).contains("老客户") }
    }

    /**
     * Reads only the children the RecyclerView has attached, which is why the class config asks
     * for a tall screen.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }
        .filter { it.findViewById<View>(R.id.text_title) != null }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Keeps only titles ending in 客户, a suffix every chat title in these tests shares.
     */
    private fun titles(list: RecyclerView) = rows(list).map { text(it, R.id.text_title) }.filter { it.endsWith("客户") }
    /**
     * Throws if no attached row has this title. Polling lambdas that call it should therefore run
     * only once the row is known to be present.
     */
    private fun row(list: RecyclerView, title: String) = rows(list).first { text(it, R.id.text_title) == title }
    /**
     * The archived entry is recognised by its count view. The result is null while that entry is
     * hidden.
     */
    private fun archivedRow(list: RecyclerView): View? =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<View>(R.id.text_archived_count) != null }

    /** Long-presses a row and picks the menu item titled [item]. */
    private fun menu(row: View, item: Int) {
        row.performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Matches the item by its visible title against the string resource. It throws if the menu
        // lacks that item.
        val mi = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == app.getString(item) }
        // Invokes the click listener through the shadow instead of tapping the popup.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(mi)
    }

    @Test fun chatListShowsNewestFirstPinnedFirstAndOpensTheChat() {
        val a = tabs()
        val list = a.findViewById<RecyclerView>(R.id.list_chats)
        // The pinned chat comes first. The rest follow newest first: ch-new at 1 minute, then
        // ch-old at 180 minutes. The archived chat, at 60 minutes, is left out of the main list.
        assertEquals(listOf("置顶客户", "新客户", "老客户"), titles(list))
        val old = row(list, "老客户")
        assertEquals("价格多少", text(old, R.id.text_preview))
        // Outgoing last messages are shown with the out prefix; incoming ones are shown without
        // it.
        assertEquals(app.getString(R.string.chat_out_prefix) + "好的", text(row(list, "新客户"), R.id.text_preview))
        assertTrue(text(old, R.id.text_time).isNotEmpty())
        assertEquals("2", text(old, R.id.text_unread_badge))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tab_chats_badge).visibility)
        // ch-arch is the only archived chat and has one unread, so either reading of the count
        // gives 1.
        assertEquals("1", text(archivedRow(list)!!, R.id.text_archived_count))

        // Tapping clears the unread and opens the chat with the row's extras.
        old.performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, i.component?.className)
        assertEquals("ch-old", i.getStringExtra("contactKey"))
        assertEquals("老客户", i.getStringExtra("contactTitle"))
        assertEquals("whatsapp", i.getStringExtra("sns"))
        // The sns and accountName extras come from account wa1 as TestBackend defines it, not from
        // setUp.
        assertEquals("销售一号", i.getStringExtra("accountName"))
        // The stored unread count is cleared at once on tap. Only the row's badge is awaited
        // below.
        assertEquals(0, Prefs.unreadCountOf(app, "wa1", "ch-old"))
        TestBackend.waitFor("badge cleared") { row(list, "老客户").findViewById<View>(R.id.text_unread_badge).visibility == View.GONE }
    }

    @Test fun searchAndTagFilterNarrowTheList() {
        val a = tabs()
        val list = a.findViewById<RecyclerView>(R.id.list_chats)
        a.findViewById<View>(R.id.btn_chat_search).performClick()
        a.findViewById<EditText>(R.id.input_chat_search).setText("价格")
        // Only ch-old's preview contains the search text. The archived entry stays hidden while a
        // search is active.
        TestBackend.waitFor("search") { titles(list) == listOf("老客户") && archivedRow(list) == null }
        a.findViewById<View>(R.id.btn_chat_search_close).performClick()
        TestBackend.waitFor("search cleared") { titles(list).size == 3 && archivedRow(list) != null }

        val strip = a.findViewById<LinearLayout>(R.id.strip_tags_inner)
        // The strip is expected to hold three chips, one of which is the "all" chip used below.
        TestBackend.waitFor("tags") { strip.childCount == 3 }
        assertEquals("VIP", (row(list, "新客户").findViewById<LinearLayout>(R.id.strip_tags).getChildAt(0) as TextView).text)
        // Casts each chip to TextView and picks the first one whose text matches. It throws if
        // there is no match.
        val chip = { name: String -> (0 until strip.childCount).map { strip.getChildAt(it) as TextView }.first { it.text == name } }
        chip("VIP").performClick()
        TestBackend.waitFor("tag filter") { titles(list) == listOf("新客户") }
        chip(app.getString(R.string.tags_filter_all)).performClick()
        TestBackend.waitFor("tag filter cleared") { titles(list).size == 3 }
    }

    @Test fun openListFollowsAContactWriting() {
        val a = tabs()
        // Realtime is started with the logged-in session's token. tabs() alone does not start it
        // here.
        RtHub.start(Session.token(app))
        TestBackend.waitFor("realtime") { RtHub.connected }
        val list = a.findViewById<RecyclerView>(R.id.list_chats)
        val badge = a.findViewById<TextView>(R.id.tab_chats_badge)
        // Captured after loading, so the check below counts only the message written during the
        // test.
        val before = badge.text.toString().toInt()
        server.contactWrites("wa1", "ch-old", "还有货吗")
        // ch-old's new message makes it the newest, so it moves above ch-new while the pinned chat
        // stays first.
        TestBackend.waitFor("row moved up") { titles(list) == listOf("置顶客户", "老客户", "新客户") }
        assertEquals("还有货吗", text(row(list, "老客户"), R.id.text_preview))
        // The unread count goes from 2 to 3.
        assertEquals("3", text(row(list, "老客户"), R.id.text_unread_badge))
        assertEquals(before + 1, badge.text.toString().toInt())
    }

    @Test fun pinThenUnpinReturnsToTimeOrder() {
        val list = tabs().findViewById<RecyclerView>(R.id.list_chats)
        menu(row(list, "老客户"), R.string.menu_pin)
        // A pin made from the menu puts ch-old above the chat that was pinned on the server.
        TestBackend.waitFor("pinned") { titles(list) == listOf("老客户", "置顶客户", "新客户") }
        menu(row(list, "老客户"), R.string.menu_unpin)
        TestBackend.waitFor("unpinned") { titles(list) == listOf("置顶客户", "新客户", "老客户") }
        // the backend's pin is offered as 取消置顶, and that unpins it here
        menu(row(list, "置顶客户"), R.string.menu_unpin)
        // With no pins left, ch-pin falls to the bottom because its message is 3000 minutes old.
        TestBackend.waitFor("backend pin undone") { titles(list) == listOf("新客户", "老客户", "置顶客户") }
    }

    @Test fun muteFromTheMenuReachesTheBackendAndSilences() {
        // The mute is set before any client loads, so the list must learn it from the server.
        server.chat("wa1", "ch-new")!!.muted = true   // muted on another device
        // Notifications are permitted, so the empty check at the end is due to muting and not to a
        // missing permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // the service listens before the list, so it has handled a message once the row shows it
        val svc = Robolectric.buildService(RtService::class.java).create().startCommand(0, 1)
        TestBackend.waitFor("realtime") { RtHub.connected }
        val list = tabs().findViewById<RecyclerView>(R.id.list_chats)
        val muted = { title: String -> row(list, title).findViewById<View>(R.id.icon_muted).visibility == View.VISIBLE }
        TestBackend.waitFor("backend mute shown") { muted("新客户") }
        menu(row(list, "老客户"), R.string.menu_mute)
        // Waits until both the server flag and the row icon show the mute, so the writes below
        // reach a muted chat.
        TestBackend.waitFor("muted on the backend") { server.chat("wa1", "ch-old")!!.muted && muted("老客户") }
        server.contactWrites("wa1", "ch-old", "在吗")
        server.contactWrites("wa1", "ch-new", "在吗？")
        TestBackend.waitFor("delivered") { text(row(list, "老客户"), R.id.text_preview) == "在吗" && text(row(list, "新客户"), R.id.text_preview) == "在吗？" }
        val nm = app.getSystemService(NotificationManager::class.java)
        // Both chats written to are muted, so no notification tagged for them may exist.
        assertTrue(nm.activeNotifications.none { it.tag?.startsWith("wa1|ch-") == true })
        svc.destroy()
    }

    @Test fun rowMenuMarksAndArchives() {
        val a = tabs()
        RtHub.start(Session.token(app))
        TestBackend.waitFor("realtime") { RtHub.connected }
        val list = a.findViewById<RecyclerView>(R.id.list_chats)
        // Marking ch-old read hides its badge. Marking ch-new unread shows the dot, because ch-new
        // had no unread count.
        menu(row(list, "老客户"), R.string.menu_unmark_unread)
        TestBackend.waitFor("read") { row(list, "老客户").findViewById<View>(R.id.text_unread_badge).visibility == View.GONE }
        menu(row(list, "新客户"), R.string.menu_mark_unread)
        TestBackend.waitFor("unread dot") { row(list, "新客户").findViewById<View>(R.id.view_unread).visibility == View.VISIBLE }

        // the list reloads on the archive's result, and the chat read here stays read
        menu(row(list, "新客户"), R.string.menu_archive)
        TestBackend.waitFor("archived") { "新客户" !in titles(list) }
        assertTrue(server.chat("wa1", "ch-new")!!.archived)
        // ch-old must stay read after the reload that follows archiving.
        assertEquals(View.GONE, row(list, "老客户").findViewById<View>(R.id.text_unread_badge).visibility)
    }

    @Test fun chatOpenedHereStaysReadWhenTheListReloads() {
        val a = tabs()
        RtHub.start(Session.token(app))
        TestBackend.waitFor("realtime") { RtHub.connected }
        val list = a.findViewById<RecyclerView>(R.id.list_chats)
        row(list, "老客户").performClick()
        // The chat is built from the intent the tap actually started, so it receives the row's
        // extras.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(a).nextStartedActivity).setup()
        TestBackend.waitFor("read on the backend") { server.chat("wa1", "ch-old")!!.unread == 0 }
        // what comes in while the chat is on screen is read too once the user leaves it
        server.contactWrites("wa1", "ch-old", "还在吗")
        TestBackend.waitFor("row follows") { text(row(list, "老客户"), R.id.text_preview) == "还在吗" }
        // Pausing stands for the user leaving the chat. The message that arrived while it was open
        // must then be read on the server as well.
        chat.pause()
        TestBackend.waitFor("read again on the backend") { server.chat("wa1", "ch-old")!!.unread == 0 }
        // a chat new to the list shows that the reload has come in
        synchronized(server.chats) { server.chats += StandInBackend.Chat("wa1", "ch-late", "迟到客户") }
        // The chats.updated push is what makes the list reload. The new chat's title appearing
        // proves that the reload happened.
        server.push("chats.updated", JSONObject())
        TestBackend.waitFor("reloaded") { "迟到客户" in titles(list) }
        assertEquals(View.GONE, row(list, "老客户").findViewById<View>(R.id.text_unread_badge).visibility)
        // The tab badge must equal the server's unread total over non-archived chats.
        assertEquals(server.unreadOf { !it.archived }.toString(), a.findViewById<TextView>(R.id.tab_chats_badge).text.toString())
    }

    @Test fun archivedRowOpensArchivedChatsAndUnarchiveEmptiesIt() {
        val a = tabs()
        RtHub.start(Session.token(app))
        TestBackend.waitFor("realtime") { RtHub.connected }
        val list = a.findViewById<RecyclerView>(R.id.list_chats)
        archivedRow(list)!!.performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(ArchivedChatsActivity::class.java.name, i.component?.className)
        // The archived entry in the main list passes an empty sns extra.
        assertEquals("", i.getStringExtra("sns"))

        val arch = Robolectric.buildActivity(ArchivedChatsActivity::class.java, i).setup().get()
        val alist = arch.findViewById<RecyclerView>(R.id.list_archived)
        TestBackend.waitFor("archived list") { titles(alist) == listOf("归档客户") }
        assertEquals(View.VISIBLE, row(alist, "归档客户").findViewById<View>(R.id.text_chat_archived).visibility)
        // opening it clears its unread badge
        assertEquals("1", text(row(alist, "归档客户"), R.id.text_unread_badge))
        row(alist, "归档客户").performClick()
        assertEquals(ChatActivity::class.java.name, shadowOf(arch).nextStartedActivity.component?.className)
        TestBackend.waitFor("badge cleared") { row(alist, "归档客户").findViewById<View>(R.id.text_unread_badge).visibility == View.GONE }
        server.contactWrites("wa1", "ch-arch", "回来了")
        TestBackend.waitFor("row follows") { text(row(alist, "归档客户"), R.id.text_preview) == "回来了" }
        menu(row(alist, "归档客户"), R.string.menu_unarchive)
        // Unarchiving the last archived chat closes the page.
        TestBackend.waitFor("page closes") { arch.isFinishing }
        assertFalse(server.chat("wa1", "ch-arch")!!.archived)
        // Back in the main list, the chat reappears and the archived entry is gone, because no
        // archived chats remain.
        TestBackend.waitFor("back in the list") { "归档客户" in titles(list) && archivedRow(list) == null }
    }

    @Test fun pinnedRowsSortByAccountOrderThenPinRank() {
        val order = mutableListOf("tg1", "wa1")
        // Only the ordering and compose handling are exercised. Tags and callbacks are stubbed,
        // and the account order is tg1 before wa1.
        val ad = ChatsAdapter("", tagsOf = { _, _ -> emptyList() }, onTap = {}, onLongPress = { _, _ -> }, accountOrder = { order })
        fun r(acc: String, key: String, at: String?, pinRank: Int? = null) = JSONObject().put("accountId", acc).put("contactKey", key)
            .put("at", at).apply { if (pinRank != null) put("pinned", true).put("pinRank", pinRank) }
        ad.setFromJson(JSONArray(listOf(r("wa1", "a", "2026-01-02T00:00:00Z", 1), r("wa1", "none", null),
            r("tg1", "b", "2026-01-01T00:00:00Z", 5), r("wa1", "c", "2026-01-01T00:00:00Z", 0),
            r("wa1", "new", "2026-03-01T00:00:00Z"), r("", "dropped", "2026-03-01T00:00:00Z"))))
        // Pinned rows come first, ordered by account order and then by ascending pinRank: b (tg1)
        // before c (rank 0) before a (rank 1), even though a is the newest of them. Unpinned rows
        // follow, newest first, and the row with no time comes last. The row with an empty
        // accountId is dropped.
        assertEquals(listOf("b", "c", "a", "new", "none"), ad.rows().map { it.contactKey })
        ad.applyCompose(JSONObject().put("accountId", "wa1").put("chatRef", JSONObject().put("contactKey", "c"))
            .put("canCompose", false).put("composeBlock", "blocked"))
        // applyCompose finds ch "c" by account and contactKey. Here c sits at index 1.
        assertEquals(false to "blocked", ad.rows()[1].let { it.canCompose to it.composeBlock })
    }

    @Test fun failedLoadShowsItAndRetries() {
        // The chats route fails with 500 until installChats restores it.
        server.route("GET", "/rt/app/chats") { server.json(500, server.fail("down")) }
        try {
            val a = Robolectric.buildActivity(TabsActivity::class.java).setup().get()
            TestBackend.waitFor("failure shown") {
                a.findViewById<TextView>(R.id.text_chats_empty)?.text?.toString() == app.getString(R.string.chats_load_failed)
            }
            server.installChats()
            // An explicit wait limit is passed because the reload has to come from the screen's
            // retry.
            TestBackend.waitFor("retry loads", 20_000) { titles(a.findViewById(R.id.list_chats)).contains("老客户") }
        } finally {
            // The normal route is restored even when an assertion fails, so later tests still load
            // their chats.
            server.installChats()
        }
    }
}
