/*
 * Checks start-up and login under Robolectric: application init, the login screen's success and
 * error paths, skipping login when a session is saved, the tutorial link, and the return to login
 * when the backend answers 401. Each test starts the shared TestBackend first; login() fills the
 * three fields of a fresh LoginActivity and taps the button, and waitFor pumps the main looper
 * until the answer arrives. Robolectric records started activities and services without running
 * them, so tests build the next one from the recorded Intent.
 */
package com.selrovel.scrm

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import cn.jpush.android.api.JPushInterface
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupLoginTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun host() { TestBackend.host() }

    /**
     * Stops the realtime link the login test brings up, so it does not reach later tests.
     */
    @After fun stopRealtime() { RtHub.stop() }

    private fun login(company: String, user: String, password: String): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.input_company).setText(company)
        a.findViewById<EditText>(R.id.input_username).setText(user)
        a.findViewById<EditText>(R.id.input_password).setText(password)
        a.findViewById<View>(R.id.btn_login).performClick()
        return a
    }

    @Test fun startUpRunsWholeAndShowsLogin() {
        // push init on the stand-in, channels, the ApiClient/RtHub hooks
        assertTrue(JPushInterface.getRegistrationID(app).isNotEmpty())
        val nm = app.getSystemService(NotificationManager::class.java)
        // Robolectric created the Application before the test body, so its init has already run.
        assertEquals(2, nm.notificationChannels.size)
        assertNotNull(ApiClient.onUnauthorized)
        assertNotNull(RtHub.onAuthLost)
        assertNotNull(RtHub.appContext)
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_login).visibility)
    }

    @Test fun loginOpensTabsAndTheSocketSaysHello() {
        val a = login("acme", "alice", "pw-123")
        // LoginActivity finishes only after a successful answer, so isFinishing marks success.
        TestBackend.waitFor("login") { a.isFinishing }
        assertTrue(Session.token(app) in TestBackend.server.issuedTokens)
        // The company display name comes from the server's user record, not from the typed company
        // code.
        assertEquals("Acme 贸易", Session.company(app))
        val next = shadowOf(a).nextStartedActivity
        assertEquals(TabsActivity::class.java.name, next.component?.className)

        // TabsActivity starts RtService, which brings up the realtime link.
        val hellos = mutableListOf<JSONObject>()
        // Added before TabsActivity is built, so the hello.ok event cannot be missed.
        RtHub.addListener(object : RtHub.Listener {
            override fun onRtState(connected: Boolean) = Unit
            override fun onRtEvent(type: String, data: JSONObject) { if (type == "hello.ok") hellos += data }
        })
        val tabs = Robolectric.buildActivity(TabsActivity::class.java, next).setup().get()
        // Tabs asks for notification permission as it starts.
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(tabs).lastRequestedPermission.requestedPermissions[0])
        val svc = shadowOf(tabs).nextStartedService
        assertEquals(RtService::class.java.name, svc.component?.className)
        // The service is started by hand from the recorded intent, with flags 0 and start id 1.
        Robolectric.buildService(RtService::class.java, svc).create().startCommand(0, 1)
        TestBackend.waitFor("hello.ok") { hellos.isNotEmpty() }
        assertTrue(RtHub.connected)
        TestBackend.waitFor("accounts") { TabsActivity.accountsSnapshot.size == 2 }
        // tg1 is configured with its host offline, so it reads as down.
        assertTrue(TabsActivity.accountHostDown("tg1"))
    }

    @Test fun loginErrorsShowOnTheScreen() {
        val empty = login("acme", "", "pw-123")
        // An empty username fails on the device, with no wait for the network.
        assertEquals(app.getString(R.string.login_error_empty), empty.findViewById<TextView>(R.id.text_error).text.toString())

        val wrong = login("acme", "alice", "nope")
        val err = wrong.findViewById<TextView>(R.id.text_error)
        TestBackend.waitFor("login failure") { err.visibility == View.VISIBLE }
        // The error text comes from the server's answer, and no token is saved.
        assertEquals("公司、账号或密码错误", err.text.toString())
        assertEquals("", Session.token(app))
    }

    @Test fun loggedInStartSkipsLogin() {
        Session.save(app, "t", "Alice", "alice", "Acme")
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With a saved session, setup already finishes the login screen and starts Tabs.
        assertTrue(a.isFinishing)
        assertEquals(TabsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test fun tutorialOpensItsUrl() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<View>(R.id.btn_tutorial).performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(app.getString(R.string.tutorial_url), view.dataString)
    }

    @Test fun unauthorizedAnswerClearsSessionAndReturnsToLogin() {
        // A token the backend never issued: the first request answers 401.
        Session.save(app, "x.eyJ1c2VySWQiOiJ1OSJ9.y", "Bob", "bob", "Acme")
        val tabs = Robolectric.buildActivity(TabsActivity::class.java).setup()
        TestBackend.waitFor("auth lost") { Session.token(app).isEmpty() }
        var started: Intent?
        do started = shadowOf(app).nextStartedActivity while (started != null && started.component?.className != LoginActivity::class.java.name)
        assertNotNull(started)
        // The login screen that comes to the front says why (the stand-in's 401 message).
        tabs.pause().stop()
        val login = Robolectric.buildActivity(LoginActivity::class.java, started).setup().get()
        // The safe calls turn a missing hint view into null, which fails the comparison.
        assertEquals("登录已失效，请重新登录", login.findViewById<TextView>(R.id.lw_hint_text)?.text?.toString())
    }
}
