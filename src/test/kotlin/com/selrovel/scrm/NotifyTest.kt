/*
 * Checks the app's notifications and what they trigger: messages arriving over the realtime link
 * while the app is in the background, the mute action and its rollback, push arrivals and taps
 * through JPushInterface, and log upload. host() grants notification permission and makes sure the
 * test chats exist. inBackground() logs in, starts RtService from the intent TabsActivity sent,
 * waits for the link and then destroys the activity. shown() finds a chat's active notification by
 * its "account|contact" tag. After each test the service is destroyed and RtHub is stopped.
 */
package com.selrovel.scrm

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage
import com.selrovel.scrm.standin.StandInBackend
import com.selrovel.scrm.standin.logOf
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val server get() = TestBackend.server
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    @Before fun host() {
        TestBackend.host()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Chats are added only when missing, so running host() again adds no duplicates.
        for ((acc, key) in listOf("wa1" to "ntf-a", "wa1" to "ntf-b", "wa1" to "ntf-m", "wa1" to "ntf-f", "tg1" to "ntf-t"))
            if (server.chat(acc, key) == null) server.chats += StandInBackend.Chat(acc, key, "客户$key")
    }

    // Robolectric keeps a test's service alive, and its RtHub listener would post with that test's app.
    private var service: ServiceController<RtService>? = null

    /**
     * The service is destroyed before RtHub stops, so its listener is gone first.
     */
    @After fun stopRealtime() {
        service?.destroy()
        RtHub.stop()
    }

    private fun logIn(): String {
        return TestBackend.logIn()
    }

    /** Logged in, TabsActivity started RtService, the link is up and the app went to the background. */
    private fun inBackground() {
        logIn()
        val tabs = Robolectric.buildActivity(TabsActivity::class.java).setup()
        // RtService is started from the very intent TabsActivity asked for.
        val svc = shadowOf(tabs.get()).nextStartedService
        service = Robolectric.buildService(RtService::class.java, svc).create().startCommand(0, 1)
        TestBackend.waitFor("realtime") { RtHub.connected }
        // Tearing the activity down after the link is up leaves the app in the background, where
        // messages become notifications.
        tabs.pause().stop().destroy()
    }

    private fun shown(acc: String, key: String): Notification? =
        nm.activeNotifications.firstOrNull { it.tag == "$acc|$key" }?.notification

    @Test fun contactWritingInBackgroundNotifiesUnlessMuted() {
        inBackground()
        TestBackend.waitFor("server clock") { Prefs.boolValue(app, "serverClockSynced", false) }   // hello.ok's serverTime
        // A muted chat and a switched-off platform must both produce nothing.
        Prefs.setMuted(app, "wa1", "ntf-b", true, 0L)
        Prefs.setSnsNotify(app, "telegram", false)
        server.contactWrites("wa1", "ntf-b", "静音的")
        server.contactWrites("tg1", "ntf-t", "平台关了")
        // ntf-a goes last, so the absence checks below run after the two earlier writes were sent.
        server.contactWrites("wa1", "ntf-a", "你好")
        TestBackend.waitFor("notification") { shown("wa1", "ntf-a") != null }
        val n = shown("wa1", "ntf-a")!!
        assertEquals("客户ntf-a", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("你好", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The only action is mute.
        assertEquals(app.getString(R.string.notif_action_mute), n.actions.single().title)
        assertNull(shown("wa1", "ntf-b"))
        assertNull(shown("tg1", "ntf-t"))
        // the open notification's tap opens that chat
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(ChatActivity::class.java.name, open.component?.className)
        assertEquals("ntf-a", open.getStringExtra("contactKey"))
    }

    @Test fun notificationShowsTheBackendAvatar() {
        val picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        server.avatars["wa1|ntf-v"] = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // host() does not create this chat, so it is added before the login.
        if (server.chat("wa1", "ntf-v") == null) server.chats += StandInBackend.Chat("wa1", "ntf-v", "客户ntf-v")
        inBackground()
        server.contactWrites("wa1", "ntf-v", "看头像")
        TestBackend.waitFor("letter avatar first") { shown("wa1", "ntf-v") != null }
        // Robolectric's bitmaps keep no drawn pixels: the backend's avatar shows as the same notification
        // posted again, quietly, once it is in
        TestBackend.waitFor("backend avatar") { shown("wa1", "ntf-v")!!.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0 }
        // Posting again keeps the message text.
        assertEquals("看头像", shown("wa1", "ntf-v")!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test fun muteActionMutesTheChatEverywhere() {
        inBackground()
        server.contactWrites("wa1", "ntf-m", "买点东西")
        TestBackend.waitFor("notification") { shown("wa1", "ntf-m") != null }
        var result = ""
        RtHub.addListener(object : RtHub.Listener {
            override fun onRtState(connected: Boolean) = Unit
            // Records the status of the task.result event the mute produces.
            override fun onRtEvent(type: String, data: JSONObject) { if (type == "task.result") result = data.optString("status") }
        })
        shown("wa1", "ntf-m")!!.actions.single().actionIntent.send()
        // the POST's answer is handled on the HTTP thread
        TestBackend.waitFor("muted, notification gone") { Prefs.isMuted(app, "wa1", "ntf-m") && shown("wa1", "ntf-m") == null }
        assertTrue(server.chat("wa1", "ntf-m")!!.muted)
        TestBackend.waitFor("task.result") { result == "done" }
        assertTrue(Prefs.isMuted(app, "wa1", "ntf-m"))

        // a relay whose task.result beats the POST's answer mutes the chat all the same
        server.muteResultFirst = true
        try {
            server.contactWrites("wa1", "ntf-f", "又来了")
            TestBackend.waitFor("notification") { shown("wa1", "ntf-f") != null }
            shown("wa1", "ntf-f")!!.actions.single().actionIntent.send()
            TestBackend.waitFor("muted first, notification gone") { Prefs.isMuted(app, "wa1", "ntf-f") && shown("wa1", "ntf-f") == null }
            assertTrue(server.chat("wa1", "ntf-f")!!.muted)
        } finally { server.muteResultFirst = false }
    }

    @Test fun muteThatFailsOnTheComputerRollsBack() {
        inBackground()
        // The broadcast reaches the receiver directly, without a notification. For tg1 the mute is
        // first taken locally, then undone when the computer reports failure.
        app.sendBroadcast(Intent(app, NotifMuteReceiver::class.java).setAction(NotifMute.ACTION)
            .putExtra(NotifMute.EXTRA_ACCOUNT, "tg1").putExtra(NotifMute.EXTRA_CONTACT, "ntf-t")
            .putExtra(NotifMute.EXTRA_TITLE, "客户ntf-t"))
        TestBackend.waitFor("accepted") { Prefs.isMuted(app, "tg1", "ntf-t") }
        TestBackend.waitFor("rolled back") { !Prefs.isMuted(app, "tg1", "ntf-t") }
        // The failure reason comes back inside the toast text.
        assertEquals(app.getString(R.string.notif_mute_failed, "电脑离线"), ShadowToast.getTextOfLatestToast())
        assertFalse(server.chat("tg1", "ntf-t")!!.muted)
    }

    @Test fun pushIsReportedShownAndOpensTheChat() {
        logIn()
        val msg = NotificationMessage().apply {
            notificationId = 77
            notificationTitle = "新消息"
            notificationContent = "推送来的"
            notificationExtras = JSONObject().put("accountId", "wa1").put("contactKey", "ntf-a")
                .put("contactTitle", "客户ntf-a").put("sns", "whatsapp").put("msgKey", "ntf-p1")
                .put("pushAt", System.currentTimeMillis() - 500).put("unreadTotal", 3).put("canMute", true).toString()
        }
        // A plain notification with the push's id 77 is posted; the chat notification must replace
        // it, so id 77 is gone afterwards.
        nm.notify(77, Notification.Builder(app, "messages").setSmallIcon(R.drawable.ic_stat_msg).build())
        // Counting acks first lets the test spot the one this push produces.
        val acks = server.pushAcks.size
        JPushInterface.deliverArrived(app, msg)
        TestBackend.waitFor("chat notification") { shown("wa1", "ntf-a") != null }
        assertEquals("推送来的", shown("wa1", "ntf-a")!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(nm.activeNotifications.none { it.id == 77 })
        assertEquals(3, badge())
        TestBackend.waitFor("push-ack") { server.pushAcks.size > acks }
        assertEquals("jpush", server.pushAcks.last().optString("via"))

        JPushInterface.deliverOpened(app, msg)
        TestBackend.waitFor("tap") { shadowOf(app).peekNextStartedActivity() != null }
        val open = shadowOf(app).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, open.component?.className)
        assertEquals("wa1", open.getStringExtra("accountId"))
        assertEquals("ntf-a", open.getStringExtra("contactKey"))
        assertEquals("客户ntf-a", open.getStringExtra("contactTitle"))
        // The platform travels under "openChatSns", not "sns".
        assertEquals("whatsapp", open.getStringExtra("openChatSns"))

        // coming to the foreground clears the badge; TabsActivity reports the registration id
        val tabs = Robolectric.buildActivity(TabsActivity::class.java).setup()
        // Setup brings the app to the foreground, which clears the badge synchronously.
        assertEquals(0, badge())
        val regId = JPushInterface.getRegistrationID(app)
        TestBackend.waitFor("jpush/register") { server.pushRegs["u1"]?.optString("jpush_registration_id") == regId }
        assertEquals("2.9.198", server.pushRegs["u1"]!!.optString("app_version"))
        tabs.pause().stop().destroy()
    }

    /**
     * No login here: the push must be dropped and its tap must lead to login.
     */
    @Test fun loggedOutPushIsDroppedAndItsTapOpensTheLauncher() {
        val msg = NotificationMessage().apply {
            notificationId = 78
            notificationExtras = JSONObject().put("accountId", "wa1").put("contactKey", "ntf-b").toString()
        }
        nm.notify(78, Notification.Builder(app, "messages").setSmallIcon(R.drawable.ic_stat_msg).build())
        JPushInterface.deliverArrived(app, msg)
        // Dropping also removes the pushed notification that was already posted.
        TestBackend.waitFor("dropped") { nm.activeNotifications.none { it.id == 78 } }
        assertNull(shown("wa1", "ntf-b"))
        JPushInterface.deliverOpened(app, msg)
        TestBackend.waitFor("tap") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun logReachesLogStreamAndNextRunSendsOnlyNew() {
        logIn()
        // flush is private, so it is reached through reflection.
        val flush = LogUploader::class.java.getDeclaredMethod("flush", Context::class.java).apply { isAccessible = true }
        val host = LogUploader.hostId(app)
        val file = BlackBox.file(app)
        flush.invoke(LogUploader, app)   // first run for this user: starts at the end of the file
        BlackBox.log("ntf.first")
        TestBackend.waitFor("log line") { file.exists() && file.readText().contains("ntf.first") }
        flush.invoke(LogUploader, app)
        assertTrue(server.logOf(host).contains("ntf.first"))
        // Counts this host's chunks so the next flush can be checked to add exactly one.
        val chunks = server.logChunks.keys.count { it.startsWith("$host|") }
        BlackBox.log("ntf.second")
        TestBackend.waitFor("log line") { file.readText().contains("ntf.second") }
        flush.invoke(LogUploader, app)
        assertEquals(chunks + 1, server.logChunks.keys.count { it.startsWith("$host|") })
        val log = server.logOf(host)
        // ntf.first appears once, so the last flush sent only lines written since the one before.
        assertEquals(1, Regex("ntf\\.first").findAll(log).count())
        assertTrue(log.contains("ntf.second"))
    }

    /**
     * Reads "badge" from the shared preferences file; −1 means it was never written.
     */
    private fun badge() = app.getSharedPreferences("jpush.standin", Context.MODE_PRIVATE).getInt("badge", -1)
}
