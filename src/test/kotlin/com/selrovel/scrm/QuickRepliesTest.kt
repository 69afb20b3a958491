/*
 * Drives ChatActivity and TabsActivity under Robolectric against the shared TestBackend server to
 * check the quick-reply sheet and the tag manager. setUp seeds one chat for contact qk-1 on
 * account wa1, one incoming message, two team replies in two groups for team t1, one personal
 * group with one reply for user u1, and one tag definition, then logs in. Each test opens the chat
 * with open(), finds views by the text they show through the recursive texts, find and views
 * helpers, and calls TestBackend.waitFor to pump the main looper until a network answer has
 * changed the screen.
 */
package com.selrovel.scrm

import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.selrovel.scrm.standin.StandInBackend
import java.time.Duration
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
import org.robolectric.shadows.ShadowDialog

@Config(qualifiers = "w360dp-h1400dp")
@RunWith(RobolectricTestRunner::class)
class QuickRepliesTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val server get() = TestBackend.server

    @Before fun setUp() {
        TestBackend.host()
        // The server is one object for the whole JVM, so each seed step first removes what an
        // earlier test left under the same keys, inside synchronized blocks on the shared lists.
        synchronized(server.chats) { server.chats.removeAll { it.contactKey == "qk-1" }; server.chats += StandInBackend.Chat("wa1", "qk-1", "Quinn") }
        synchronized(server.messages) { server.messages.removeAll { it.optString("contactKey") == "qk-1" } }
        server.addMessage("wa1", "qk-1", JSONObject().put("direction", "in").put("text", "hi").put("at", Instant.now().toString()))
        fun team(id: Int, g: String, t: String, b: String) = JSONObject().put("id", id).put("group", g).put("title", t).put("body", b)
        // Assigning the map entry replaces the whole team list; two groups with one reply each
        // give the chips "全部 2", "售前 1" and "售后 1".
        server.quickTeam["t1"] = mutableListOf(team(1901, "售前", "问候", "您好，有什么可以帮您？"), team(1902, "售后", "退货", "退货请寄回原地址"))
        // Replaced wholesale too: one group qk-g holding one reply, so "mine" mode counts one.
        server.quickPersonal["u1"] = JSONObject().put("groups", JSONArray().put(JSONObject().put("id", "qk-g").put("name", "常用")))
            .put("replies", JSONArray().put(JSONObject().put("id", "qk-r1").put("groupId", "qk-g").put("title", "报价").put("body", "报价单稍后发您")))
        // Assignments are keyed "account|contact"; removing this one starts the chat with no tags.
        server.tagAssign.remove("wa1|qk-1")
        // The "QK" prefix also clears the "QK 新" and "QK 大客户" definitions that the tags test
        // creates or renames.
        synchronized(server.tagDefs) { server.tagDefs.removeAll { it.optString("name").startsWith("QK") }; server.tagDefs += JSONObject().put("id", "qk-vip").put("name", "QK VIP") }
        // Runs after seeding and saves the session, so the activity's requests act as user u1 of
        // team t1.
        TestBackend.logIn()
    }

    /**
     * The tags test starts realtime; stopping it here keeps that link from carrying into the next
     * test.
     */
    @After fun stopRealtime() { RtHub.stop() }

    private fun open(): ChatActivity = Robolectric.buildActivity(ChatActivity::class.java,
        Intent(app, ChatActivity::class.java).putExtra("accountId", "wa1").putExtra("contactKey", "qk-1")
            .putExtra("contactTitle", "Quinn").putExtra("sns", "whatsapp")).setup().get()

    /**
     * Depth-first list of every TextView's text in view order; EditText is a TextView, so typed
     * field content counts too.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    /**
     * Returns the first TextView, depth-first, whose text matches exactly; null when none matches,
     * so the callers' !! fails the test.
     */
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }
    /**
     * Tests treat index 0 as the title field and index 1 as the body field of the reply dialog.
     */
    private fun edits(d: Dialog): List<EditText> = views(d.window!!.decorView).filterIsInstance<EditText>()
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Throws ClassCastException if the latest dialog is the sheet rather than an AlertDialog.
     */
    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Acts on whichever AlertDialog was shown last, so it must follow the dialog it means; it does
     * not wait for the network.
     */
    private fun save() {
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))   // AlertDialog hands button clicks on by a message
    }
    /**
     * Reads u1's stored replies and returns the groupId of the first with exactly this body;
     * optString yields "" when the key is absent, which tests read as ungrouped.
     */
    private fun groupOf(body: String) = server.quickPersonal["u1"]!!.getJSONArray("replies")
        .let { r -> (0 until r.length()).map { r.getJSONObject(it) } }.first { it.optString("body") == body }.optString("groupId")
    /**
     * Returns the whole direct child row, so its edit and delete controls can be searched inside
     * it.
     */
    private fun row(list: LinearLayout, text: String) = (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(text) }

    /** Opens the quick-reply sheet in "mine" mode once the personal replies are in. */
    private fun mine(a: ChatActivity): Dialog {
        a.findViewById<View>(R.id.btn_quick).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.btn_qr_mine).performClick()
        TestBackend.waitFor("personal replies") { texts(sheet.findViewById(R.id.qr_container)).contains("报价单稍后发您") }
        return sheet
    }

    @Test fun sheetListsTeamAndMineByGroupSearchNarrowsAndTapFillsTheInput() {
        val a = open()
        a.findViewById<View>(R.id.btn_quick).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val list = sheet.findViewById<LinearLayout>(R.id.qr_container)
        // The sheet opens in team mode; its replies arrive over the network.
        TestBackend.waitFor("team replies") { texts(list).contains("退货请寄回原地址") }
        // 无 canEditTeam：团队模式不能新建、编辑
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.btn_qr_new).visibility)
        assertFalse(texts(list).contains(app.getString(R.string.quick_edit)))
        val groups = sheet.findViewById<LinearLayout>(R.id.qr_groups)
        // Each chip reads name and count; "全部" counts every reply in the mode.
        assertEquals(listOf("全部 2", "售前 1", "售后 1"), texts(groups))
        // "More" opens a panel repeating the same chips in a wrapping layout; "less" closes it
        // before a strip chip is tapped.
        sheet.findViewById<View>(R.id.btn_qr_groups_more).performClick()
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.qr_groups_panel).visibility)
        assertEquals(listOf("全部 2", "售前 1", "售后 1"), texts(sheet.findViewById(R.id.qr_groups_wrap)))
        sheet.findViewById<View>(R.id.btn_qr_groups_less).performClick()
        find(groups, "售后 1")!!.performClick()
        // Picking "售后 1" leaves only that group's one row, its title and body.
        assertEquals(listOf("退货", "退货请寄回原地址"), texts(list))

        sheet.findViewById<View>(R.id.btn_qr_mine).performClick()
        assertEquals(listOf("全部 1", "常用 1"), texts(groups))
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.btn_qr_new).visibility)
        val search = sheet.findViewById<EditText>(R.id.input_qr_search)
        search.setText("没有这条")
        // A query that matches nothing shows a single quick_empty row.
        assertEquals(listOf(app.getString(R.string.quick_empty)), texts(list))
        search.setText("报价")
        // "报价" matches the title; the tap copies the body, not the title, into the chat input and
        // closes the sheet.
        row(list, "报价单稍后发您").performClick()
        assertEquals("报价单稍后发您", a.input.text.toString())
        assertFalse(sheet.isShowing)
    }

    @Test fun addEditAndDeleteAPersonalReplyShowAfterTheReload() {
        val a = open()
        val list = mine(a).findViewById<LinearLayout>(R.id.qr_container)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_qr_new).performClick()
        val d = alert()
        edits(d)[0].setText("地址")
        save()
        // A title with an empty body is refused, so the dialog stays open.
        assertTrue("empty body refused", d.isShowing)
        edits(d)[1].setText("我们在上海")
        save()
        TestBackend.waitFor("added") { texts(list).contains("我们在上海") }
        assertFalse(d.isShowing)
        // With no group picked the reply is stored with an empty groupId.
        assertEquals("left ungrouped", "", groupOf("我们在上海"))

        find(row(list, "我们在上海"), app.getString(R.string.quick_edit))!!.performClick()
        edits(alert())[1].setText("我们在上海浦东")
        save()
        // The old body must be gone as well, proving the reply was replaced and not added.
        TestBackend.waitFor("edited") { texts(list).contains("我们在上海浦东") && !texts(list).contains("我们在上海") }
        assertEquals("still ungrouped", "", groupOf("我们在上海浦东"))

        find(row(list, "我们在上海浦东"), app.getString(R.string.quick_delete))!!.performClick()
        // Delete asks for confirmation; the positive button confirms.
        save()
        TestBackend.waitFor("deleted") { !texts(list).contains("我们在上海浦东") }
        // Only the seeded reply is left on the server.
        assertEquals(1, server.quickPersonal["u1"]!!.getJSONArray("replies").length())
    }

    @Test fun theNewGroupEntryFilesTheReplyUnderANewGroup() {
        val a = open()
        val sheet = mine(a)
        sheet.findViewById<View>(R.id.btn_qr_new).performClick()
        val d = alert()
        edits(d)[1].setText("周末也在")
        // The first visible Spinner in the dialog is the group picker.
        val spinner = views(d.window!!.decorView).filterIsInstance<Spinner>().first { it.visibility == View.VISIBLE }
        val t = SystemClock.uptimeMillis()
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        spinner.setSelection(2)   // 未分组, 常用, + 新建分组
        // The name prompt counts as shown once a different AlertDialog is the latest.
        TestBackend.waitFor("name dialog") { alert() !== d }
        edits(alert())[0].setText("节假日")
        save()
        // Saving the name selects the new group in the picker while the reply dialog d stays open.
        assertEquals("节假日", spinner.selectedItem)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestBackend.waitFor("new group") { texts(sheet.findViewById(R.id.qr_groups)).contains("节假日 1") }
        // Groups are stored in order, the seeded one first, then the new one.
        assertEquals(listOf("常用", "节假日"), server.quickPersonal["u1"]!!.getJSONArray("groups").let { g -> (0 until g.length()).map { g.getJSONObject(it).optString("name") } })
    }

    @Test fun tagsShowInTheHeaderAndTheChatRowAndFollowTheManager() {
        RtHub.start(Session.token(app))   // 本机别处（聊天列表）经 tags.updated 跟上
        val tabs = Robolectric.buildActivity(TabsActivity::class.java).setup().get()
        // Null until a row titled "Quinn" is attached to the list; otherwise the texts of that
        // row's tag strip.
        fun rowTags() = tabs.findViewById<RecyclerView>(R.id.list_chats)?.let { chats -> (0 until chats.childCount).map { chats.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.text_title)?.text == "Quinn" }?.findViewById<View>(R.id.strip_tags)?.let { texts(it) } }
        // Waits for realtime too, since the chat list learns of tag changes only through pushed
        // events.
        TestBackend.waitFor("chat row") { rowTags() != null && RtHub.connected }
        val a = open()
        val head = a.findViewById<LinearLayout>(R.id.head_tags)
        TestBackend.waitFor("tags loaded") { TagsRepo.loaded }
        a.findViewById<View>(R.id.btn_chat_more).performClick()
        // The more button opens a popup, and its content view holds the tags entry.
        val bar = shadowOf(app).latestPopupWindow.contentView as ViewGroup
        find(bar, app.getString(R.string.tags_dialog_title))!!.performClick()
        val items = alert().listView
        // Position of "QK VIP" in the dialog's choice list.
        val pos = (0 until items.adapter.count).first { items.adapter.getItem(it) == "QK VIP" }
        items.performItemClick(items.getChildAt(pos), pos, pos.toLong())
        save()
        // The header and the chat row in the other activity must both show the tag.
        TestBackend.waitFor("assigned") { texts(head) == listOf("QK VIP") && rowTags() == listOf("QK VIP") }

        a.findViewById<View>(R.id.head_tags_scroll).performClick()
        // The neutral button of the tags dialog opens the tag manager sheet; the idle lets the
        // posted click run.
        alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val sheet = ShadowDialog.getLatestDialog()
        val defs = sheet.findViewById<LinearLayout>(R.id.tag_defs_container)
        sheet.findViewById<EditText>(R.id.input_new_tag).setText("QK 新")
        sheet.findViewById<View>(R.id.btn_add_tag).performClick()
        // A new tag also appears in the chat list's tag strip.
        TestBackend.waitFor("created") { texts(defs).contains("QK 新") && tabs.findViewById<View>(R.id.strip_tags_inner).let { texts(it).contains("QK 新") } }
        val vip = (0 until defs.childCount).map { defs.getChildAt(it) }.first { texts(it).contains("QK VIP") }
        find(vip, app.getString(R.string.tag_rename))!!.performClick()
        edits(alert())[0].setText("QK 大客户")
        save()
        TestBackend.waitFor("renamed") { texts(head) == listOf("QK 大客户") && rowTags() == listOf("QK 大客户") }
        val big = (0 until defs.childCount).map { defs.getChildAt(it) }.first { texts(it).contains("QK 大客户") }
        find(big, app.getString(R.string.tag_delete))!!.performClick()
        save()
        // Deleting the tag empties both the header and the chat row.
        TestBackend.waitFor("deleted") { head.childCount == 0 && rowTags() == emptyList<String>() }
        // With no tags the header's scroll view is hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.head_tags_scroll).visibility)
    }
}
