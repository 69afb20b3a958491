/*
 * Robolectric tests of the accounts and me pages of TabsActivity against the TestBackend server.
 * They cover listing and syncing platform accounts, filtering chats by platform card, the
 * per-platform notification switch and its push from the server, the tone, language and dark-mode
 * settings, the reset of cloud-synced preferences, update install and logout. Each test runs after
 * host() and logIn, which supplies the token, and RtHub is stopped afterwards so a realtime link
 * does not carry into the next test. Most checks poll with TestBackend.waitFor because the screen
 * updates only after backend calls answer.
 */
package com.selrovel.scrm

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.selrovel.scrm.standin.StandInBackend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountsMeTest {
    /**
     * A getter rather than a stored value, so each use reads the application of the running test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val server get() = TestBackend.server
    private lateinit var token: String

    @Before fun host() {
        TestBackend.host()
        token = TestBackend.logIn()
    }

    @After fun stopRealtime() { RtHub.stop() }

    /** The tabs screen once its pages are bound and the accounts are loaded (the snapshot outlives tests). */
    private fun tabs(): TabsActivity {
        // Starting from an empty account list means the two cards counted below come from this
        // screen's own load.
        TabsActivity.setAccounts(app, JSONArray())
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val a = Robolectric.buildActivity(TabsActivity::class.java).setup().get()
        // The screen counts as ready once the logout button exists and exactly two account cards
        // show: wa1 (WhatsApp) first, then tg1 (Telegram).
        TestBackend.waitFor("pages") {
            a.findViewById<View>(R.id.btn_logout) != null && a.findViewById<LinearLayout>(R.id.list_accounts)?.childCount == 2
        }
        return a
    }

    private fun text(a: TabsActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun hint(a: TabsActivity) = a.findViewById<TextView>(R.id.lw_hint_text)?.text?.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Clicks the positive button of the most recently shown dialog; the confirmation prompts below
     * rely on it.
     */
    private fun confirm() = dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    /**
     * Clicks item i of the latest list dialog, passing i as both position and id with no item
     * view.
     */
    private fun choose(i: Int) = dialog().listView.performItemClick(null, i, i.toLong())

    @Test fun accountsTabListsPlatformsAndSyncReports() {
        val a = tabs()
        val list = a.findViewById<LinearLayout>(R.id.list_accounts)
        val wa = list.getChildAt(0)
        assertEquals("WhatsApp", wa.findViewById<TextView>(R.id.text_sns_name).text.toString())
        // The phone line joins the account's number or handle and its connection state with " · ".
        assertEquals("+8613800000001 · 在线", wa.findViewById<TextView>(R.id.text_account_phone).text.toString())
        val tg = list.getChildAt(1)
        assertEquals("客服TG", tg.findViewById<TextView>(R.id.text_account).text.toString())
        assertEquals("@acme_tg · 电脑端离线", tg.findViewById<TextView>(R.id.text_account_phone).text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tab_accounts_dot).visibility)

        a.findViewById<View>(R.id.btn_accounts_sync).performClick()
        // The sync asks for confirmation before it runs.
        confirm()
        // only wa1's host is online
        TestBackend.waitFor("sync result") { hint(a) == "已同步 1 个账号" }
    }

    @Test fun platformCardShowsThatPlatformsChats() {
        // Gives both accounts one chat with an inbound message, and creates the chat only when
        // missing, since the server's chat list persists between tests.
        for ((acc, key) in listOf("wa1" to "acct-wa", "tg1" to "acct-tg")) {
            if (server.chat(acc, key) == null) server.chats += StandInBackend.Chat(acc, key, key)
            server.addMessage(acc, key, JSONObject().put("direction", "in").put("text", "hi"))
        }
        val a = tabs()
        val list = a.findViewById<RecyclerView>(R.id.list_chats)
        // Reads only the rows currently attached to the RecyclerView, so the checks see what is
        // laid out.
        val titles = { (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.text_title)?.text?.toString() } }
        val card = { a.findViewById<LinearLayout>(R.id.list_accounts).getChildAt(0) }
        TestBackend.waitFor("all chats") { titles().containsAll(listOf("acct-wa", "acct-tg")) }
        // Tapping the WhatsApp card head filters the chat list to that platform; the second tap
        // below clears the filter.
        card().findViewById<View>(R.id.sns_card_head).performClick()
        TestBackend.waitFor("WhatsApp only") { "acct-wa" in titles() && "acct-tg" !in titles() }
        assertEquals("WhatsApp", text(a, R.id.text_chats_sns))
        assertEquals(View.VISIBLE, card().findViewById<View>(R.id.text_sns_viewing).visibility)
        assertEquals("查看中", card().findViewById<TextView>(R.id.text_sns_viewing).text.toString())
        card().findViewById<View>(R.id.sns_card_head).performClick()
        TestBackend.waitFor("all again") { titles().containsAll(listOf("acct-wa", "acct-tg")) }
        assertEquals(app.getString(R.string.tab_chats), text(a, R.id.text_chats_sns))
        assertEquals(View.GONE, card().findViewById<View>(R.id.text_sns_viewing).visibility)
    }

    @Test fun notifySwitchOffSilencesPlatformAndServerTurnsItOn() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        server.chats += StandInBackend.Chat("wa1", "acct-c1", "Tom")
        val a = tabs()
        // Starting the realtime service is what connects RtHub here; the notifications checked
        // below come through it.
        val svc = Robolectric.buildService(RtService::class.java).create().startCommand(0, 1).get()
        TestBackend.waitFor("socket") { RtHub.connected }
        val sw = a.findViewById<LinearLayout>(R.id.list_accounts).getChildAt(0).findViewById<SwitchCompat>(R.id.switch_sns_notify)
        assertTrue(sw.isChecked)
        sw.performClick()
        confirm()
        // Turning the switch off needs confirmation and is saved both in local prefs and as
        // u1|snsNotify.whatsapp on the server.
        TestBackend.waitFor("saved") { !Prefs.snsNotifyOn(app, "whatsapp") && server.settings["u1|snsNotify.whatsapp"] == false }

        val inbound = mutableListOf<String>()
        // Recording inbound events proves the muted message arrived before the notification count
        // is checked.
        RtHub.addListener(object : RtHub.Listener {
            override fun onRtState(connected: Boolean) = Unit
            override fun onRtEvent(type: String, data: JSONObject) { if (type == "message.inbound") inbound += data.optString("text") }
        })
        val nm = app.getSystemService(NotificationManager::class.java)
        server.contactWrites("wa1", "acct-c1", "muted hi")
        TestBackend.waitFor("inbound") { inbound.size == 1 }
        // Notifications with id 1 are left out of the count; no other notification may be active
        // after the muted message.
        assertEquals(0, nm.activeNotifications.count { it.id != 1 })

        // another device turns it back on: the backend pushes sns.notifyPref
        ApiClient.putJson("/rt/app/sns-notify", JSONObject().put("sns", "whatsapp").put("enabled", true), token) { _, _, _ -> }
        TestBackend.waitFor("switch on") { sw.isChecked && Prefs.snsNotifyOn(app, "whatsapp") }
        server.contactWrites("wa1", "acct-c1", "loud hi")
        // After the push, the next message notifies again.
        TestBackend.waitFor("notified") { nm.activeNotifications.any { it.id != 1 } }
        // Destroys the service started above so it does not outlive the test.
        svc.onDestroy()
    }

    @Test fun cancellingNotifyOffKeepsItOn() {
        val a = tabs()
        // Card 1 is Telegram; clicking its switch opens the confirmation, which is then cancelled.
        val sw = a.findViewById<LinearLayout>(R.id.list_accounts).getChildAt(1).findViewById<SwitchCompat>(R.id.switch_sns_notify)
        sw.performClick()
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Right after the cancel the switch still reads off; it flips back on later, and no server
        // setting is written.
        assertFalse(sw.isChecked)
        TestBackend.waitFor("switch back on") { sw.isChecked }
        assertTrue(Prefs.snsNotifyOn(app, "telegram"))
        assertNull(server.settings["u1|snsNotify.telegram"])
    }

    @Test fun darkModeToneAndDefaultLanguage() {
        // Server settings are stored as pairs of value and timestamp; tone and language are seeded
        // before the screen loads them.
        server.settings["u1|translate-tone"] = "friendly" to "2026-01-01T00:00:00Z"
        server.settings["u1|translate-default-lang"] = "ja" to "2026-01-01T00:00:00Z"
        val a = tabs()
        assertEquals("Alice", text(a, R.id.text_me_name))
        assertEquals("Acme 贸易", text(a, R.id.text_me_company))
        TestBackend.waitFor("tone and lang") { text(a, R.id.text_tone_value) == "友好" && text(a, R.id.text_default_lang_value) == "日语" }

        a.findViewById<View>(R.id.row_tone).performClick()
        // Tone item 2 is saved as "professional" and shown as 专业, followed by the tone-changed
        // hint.
        choose(2)
        TestBackend.waitFor("tone saved") { (server.settings["u1|translate-tone"] as Pair<*, *>).first == "professional" }
        TestBackend.waitFor("tone shown") { text(a, R.id.text_tone_value) == "专业" && hint(a) == app.getString(R.string.tone_changed_toast) }

        a.findViewById<View>(R.id.row_default_lang).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val langs = sheet.findViewById<RecyclerView>(R.id.list_lang)
        // The sheet's list gets no layout pass here, so it is measured and laid out at 800×2000 by
        // hand to create its view holders.
        langs.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        langs.layout(0, 0, 800, 2000)
        langs.findViewHolderForAdapterPosition(1)!!.itemView.performClick()   // 英语
        TestBackend.waitFor("lang saved") { (server.settings["u1|translate-default-lang"] as Pair<*, *>).first == "en" }
        TestBackend.waitFor("lang shown") { text(a, R.id.text_default_lang_value) == "英语" }

        a.findViewById<View>(R.id.row_dark).performClick()
        // Dark-mode item 1 stores "dark" and sets night mode YES; the global mode is reset
        // afterwards so it does not leak into other tests.
        choose(1)
        assertEquals("dark", Prefs.darkMode(app))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test fun resetClearsExactlyTheCloudSyncedSettings() {
        // Each preference is set away from its default; after the reset only the cloud-synced ones
        // (notify switch, tone, language) return to defaults, while dark mode and the per-chat
        // mute keep their values.
        Prefs.setSnsNotify(app, "telegram", false)
        Prefs.setCloudString(app, "translateTone", "friendly")
        Prefs.setCloudString(app, "translateDefaultLang", "ja")
        Prefs.setDarkMode(app, "dark")
        Prefs.setMuted(app, "wa1", "c", true, 0L)
        Prefs.resetCloudSyncedSettings(app)
        assertTrue(Prefs.snsNotifyOn(app, "telegram"))
        assertNull(Prefs.cloudString(app, "translateTone"))
        assertNull(Prefs.cloudString(app, "translateDefaultLang"))
        assertEquals("dark", Prefs.darkMode(app))
        assertTrue(Prefs.isMuted(app, "wa1", "c"))
    }

    @Test fun updateChecksDownloadsAndInstalls() {
        val a = tabs()
        assertEquals("版本 2.9.198", text(a, R.id.text_update_current))
        TestBackend.waitFor("check") { text(a, R.id.text_update_state) == app.getString(R.string.update_new) }
        a.findViewById<View>(R.id.row_update).performClick()
        var started: Intent? = null
        // Reading nextStartedActivity consumes it, so it is polled until the install intent
        // appears.
        TestBackend.waitFor("install intent") { started = shadowOf(a).nextStartedActivity; started != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("application/vnd.android.package-archive", started!!.type)

        // the published package is not newer than the installed one
        val r = server.release
        server.release = r.copy(apkVersionCode = 2009198)
        try {
            a.findViewById<View>(R.id.row_update).performClick()
            TestBackend.waitFor("not newer") { hint(a) == app.getString(R.string.update_archive_not_newer) }
        } finally {
            // Restored in finally so later tests see the original release even if the wait fails.
            server.release = r
        }
    }

    @Test fun logoutReturnsToLoginAndRevokesTheToken() {
        val a = tabs()
        a.findViewById<View>(R.id.btn_logout).performClick()
        TestBackend.waitFor("logged out") { a.isFinishing }
        // Logout finishes the tabs screen, starts LoginActivity and clears the stored token.
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertEquals("", Session.token(app))
        var status: Boolean? = null
        // Calls the API with the old token; status stays null until the callback runs, and it must
        // come back false.
        ApiClient.getJson("/rt/app/accounts", token) { ok, _, _ -> status = ok }
        TestBackend.waitFor("old token") { status != null }
        assertFalse(status!!)
    }
}
