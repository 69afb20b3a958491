/*
 * Runs CustomerProfileActivity against TestBackend's server and checks five things: the profile
 * form loads the chat's stored values, edits are saved, leaving with unsaved changes asks first,
 * edits made elsewhere show up over the realtime link, and a failed load is reported. host()
 * clears the "wa1" chat's profile and UTC offset and logs in again, so no test sees another's
 * edits. Each test opens the screen with build() or open() and waits in loaded() until the save
 * key is enabled, which means the form is filled. It then reads views by id or works the picker
 * dialogs through pick() and ShadowDialog. RtHub is stopped after every test so a realtime link
 * does not carry over.
 */
package com.selrovel.scrm

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.selrovel.scrm.standin.StandInBackend
import com.selrovel.scrm.standin.editProfile
import android.os.Looper
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CustomerProfileTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val server get() = TestBackend.server
    /**
     * The !! holds only after host() has made sure the chat exists.
     */
    private val chat get() = server.chat("wa1", KEY)!!
    /**
     * Filled by host(); only the realtime test uses it, to start RtHub.
     */
    private var token = ""

    @Before fun host() {
        TestBackend.host()
        // The lookup and the append run under the list's lock together, so the chat is added only
        // when it is absent.
        synchronized(server.chats) {
            if (server.chat("wa1", KEY) == null) server.chats += StandInBackend.Chat("wa1", KEY, "Maria")
        }
        // Every test starts from no profile and no known offset; a test that needs values sets
        // them through editProfile before opening the screen.
        chat.profile = null
        chat.utcOffsetMinutes = null
        token = TestBackend.logIn()
    }

    @After fun stopRealtime() { RtHub.stop() }

    /** Built the way the chat screen opens it; that screen has paused before this one is created. */
    private fun build(key: String = KEY): ActivityController<CustomerProfileActivity> {
        // This controller is dropped; all that is kept is an activity left in the paused state.
        Robolectric.buildActivity(Activity::class.java).setup().pause()
        // accountName and the contact key both appear in the sub line checked in the first test.
        val i = Intent(app, CustomerProfileActivity::class.java).putExtra("accountId", "wa1")
            .putExtra("contactKey", key).putExtra("contactTitle", "Maria").putExtra("avatarVersion", "")
            .putExtra("accountName", "销售一号").putExtra("sns", "whatsapp")
        // Returned unstarted so a test can step through create, start and resume itself.
        return Robolectric.buildActivity(CustomerProfileActivity::class.java, i)
    }

    /**
     * setup() runs the whole path up to a visible window before get() returns the screen.
     */
    private fun open(key: String = KEY): CustomerProfileActivity = build(key).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Null when the hint view is not in the layout; the tests take null to mean the hint has gone.
     */
    private fun Activity.hint(): String? = findViewById<TextView>(R.id.lw_hint_text)?.text?.toString()
    /**
     * The save key counts as the loaded signal because it is disabled until the backend's answer
     * fills the form.
     */
    private fun loaded(a: Activity) = TestBackend.waitFor("profile") { a.findViewById<View>(R.id.btn_cp_save).isEnabled }

    /** Picks [label] in the single-choice dialog a picker row opens. */
    private fun pick(a: Activity, row: Int, label: String) {
        a.findViewById<View>(row).performClick()
        val list = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView
        // Matches on the adapter item's toString(); first() throws if no item has that label, so a
        // renamed option fails here.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(null, i, i.toLong())
    }

    /**
     * Depth-first: the view itself is tested before its children, and the first match wins; null
     * when nothing in the tree is of that type.
     */
    private fun <T : View> find(v: View, type: Class<T>): T? = if (type.isInstance(v)) type.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    @Test fun openShowsTheBackendsValuesAndLocalTime() {
        // An offset of 60 minutes is what the local-time row is checked against below.
        server.editProfile("wa1", KEY, JSONObject().put("note", "Maria VIP").put("mobile", "+34 600 111")
            .put("gender", 2).put("level", 3).put("country", "西班牙"), utcOffsetMinutes = 60)
        val a = open()
        // Read right after setup, before the backend has answered.
        assertEquals(app.getString(R.string.cp_loading), a.hint())
        loaded(a)
        assertEquals("Maria VIP", a.text(R.id.input_cp_note))
        assertEquals("+34 600 111", a.text(R.id.input_cp_mobile))
        // Gender 2 is expected to show as "女" and level 3 as "重要"; source was not sent, so it
        // shows the unset text.
        assertEquals("女", a.text(R.id.text_cp_gender))
        assertEquals("重要", a.text(R.id.text_cp_level))
        assertEquals(app.getString(R.string.cp_unset), a.text(R.id.text_cp_source))
        assertEquals("西班牙", a.text(R.id.text_cp_country))
        // The contact key gets a "+" prefix, then comes the account name from the intent.
        assertEquals("+34600111222 · 通过 销售一号", a.text(R.id.text_cp_sub))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.row_cp_localtime).visibility)
        // Example: 60 min × 60,000 ms = 3,600,000 ms is added to the server clock, and the result
        // is read at UTC, so 09:15 server time is expected as "10:15".
        val t = Instant.ofEpochMilli(ServerClock.now(app) + 3_600_000).atOffset(ZoneOffset.UTC)
        assertEquals(String.format(Locale.ROOT, "%02d:%02d", t.hour, t.minute), a.text(R.id.text_cp_localtime))
        assertTrue(a.text(R.id.text_cp_localtime_rest).endsWith("· UTC+1"))
    }

    @Test fun theLoadingHintEndsOnceTheFormIsFilled() {
        // The answer comes before the window's first layout, as from a fast backend.
        val c = build().create().start().resume()
        loaded(c.get())
        // The window gets its first layout only after the form is already filled. Idling the main
        // looper for a second then runs what is queued, and after that the hint must be gone.
        c.visible()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(null, c.get().hint())
    }

    @Test fun changesAreSavedAndLeavingUnsavedAsksFirst() {
        val a = open()
        loaded(a)
        // The surrounding spaces are expected to be trimmed: the saved note is "回头客".
        a.findViewById<EditText>(R.id.input_cp_note).setText("  回头客 ")
        pick(a, R.id.row_cp_gender, "男")
        pick(a, R.id.row_cp_activity, "已下单")
        // The country dialog has a search field; typing "西班" narrows the list so that item 0 is
        // "西班牙".
        a.findViewById<View>(R.id.row_cp_country).performClick()
        val d = ShadowDialog.getLatestDialog()
        find(d.window!!.decorView, EditText::class.java)!!.setText("西班")
        find(d.window!!.decorView, ListView::class.java)!!.performItemClick(null, 0, 0)
        a.findViewById<View>(R.id.btn_cp_save).performClick()
        // the save's answer is in once the save key is back
        TestBackend.waitFor("saved") { chat.profile != null && a.findViewById<View>(R.id.btn_cp_save).isEnabled }
        val p = chat.profile!!
        assertEquals("回头客", p.getString("note"))
        assertEquals(1, p.getInt("gender"))
        assertEquals(4, p.getInt("activity"))
        assertEquals("西班牙", p.getString("country"))
        // Level was never touched, so it is saved as JSON null.
        assertTrue(p.isNull("level"))

        // Changed after the save, so the form is dirty again and back must ask before leaving.
        a.findViewById<EditText>(R.id.input_cp_mobile).setText("+1 555 0100")
        a.findViewById<View>(R.id.btn_back).performClick()
        assertFalse(a.isFinishing)
        val leave = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(app.getString(R.string.cp_leave_confirm), leave.findViewById<TextView>(android.R.id.message)!!.text.toString())
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming saves first and finishes afterwards, so the test waits until the activity is
        // finishing.
        TestBackend.waitFor("saved and left") { a.isFinishing }
        assertEquals("+1 555 0100", chat.profile!!.getString("mobile"))
    }

    @Test fun aChangeFromElsewhereShowsAtOnce() {
        // The link must be up before the screen opens, or the later edit would not be pushed to
        // it.
        RtHub.start(token)
        TestBackend.waitFor("socket") { RtHub.connected }
        val a = open()
        loaded(a)
        // Waiting for the loading hint to clear makes sure the hint checked below is the
        // remote-update one.
        TestBackend.waitFor("loading hint gone") { a.hint() == null }
        // −300 minutes is expected to show as "UTC-5", and source 3 as "TikTok".
        server.editProfile("wa1", KEY, JSONObject().put("remark", "已在网页端改过").put("source", 3), utcOffsetMinutes = -300)
        TestBackend.waitFor("remote profile") { a.text(R.id.input_cp_remark) == "已在网页端改过" }
        assertEquals(app.getString(R.string.cp_remote_updated), a.hint())
        assertEquals("TikTok", a.text(R.id.text_cp_source))
        assertTrue(a.text(R.id.text_cp_localtime_rest).endsWith("· UTC-5"))
        // The remote values are the new baseline: leaving asks nothing.
        a.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(a.isFinishing)
    }

    @Test fun aLoadingHintOutlivesItsOwnLayoutAndEndsWithTheNextOne() {
        val a = open()
        loaded(a)
        // host() cleared the offset, so the local time is unknown here.
        assertEquals(app.getString(R.string.cp_localtime_unknown), a.text(R.id.text_cp_localtime))
        TestBackend.waitFor("hint gone") { a.hint() == null }
        // A hint shown with the flag true must survive three idle seconds. It ends only when
        // picking a level changes the form and lays it out again.
        LwHint.show(a, "等一下", true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("等一下", a.hint())
        pick(a, R.id.row_cp_level, "核心")
        TestBackend.waitFor("hint gone after the relayout") { a.hint() == null }
    }

    @Test fun aFailedLoadSaysWhyAndDoesNotHoldTheScreen() {
        // No chat is added for this key, so the load fails.
        val a = open("34999000111")
        TestBackend.waitFor("failure") { a.findViewById<View>(R.id.text_cp_status).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.cp_load_failed), a.text(R.id.text_cp_status))
        assertEquals(app.getString(R.string.cp_load_failed), a.hint())
        assertFalse(a.findViewById<View>(R.id.btn_cp_save).isEnabled)
        // After a failed load an edit is not treated as unsaved, so back leaves at once.
        a.findViewById<EditText>(R.id.input_cp_note).setText("x")
        a.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(a.isFinishing)
    }

    private companion object {
        const val KEY = "34600111222"
    }
}
