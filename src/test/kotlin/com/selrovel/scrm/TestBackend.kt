package com.selrovel.scrm

import android.os.Looper
import java.time.Duration
import com.selrovel.scrm.standin.StandInBackend
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** One stand-in backend for the whole test JVM (ApiClient reads its address from scrm.baseUrl). */
object TestBackend {
    val user = StandInBackend.User("acme", "alice", "pw-123", "Alice", "u1", "t1", "Acme 贸易")

    val server: StandInBackend by lazy {
        StandInBackend().apply {
            users += user
            accounts += StandInBackend.Account("wa1", "whatsapp", "销售一号", "+8613800000001")
            accounts += StandInBackend.Account("tg1", "telegram", "客服TG", "@acme_tg", hostOnline = false)
            start()
        }
    }

    /** Before each test: the backend is up, and frames run only when the clock moves (JankMonitor
     *  asks for every next frame; an unpaused host choreographer would run them for ever). */
    fun host() {
        server
        ShadowChoreographer.setPaused(true)
        forgetOtherTests()
    }

    /** Robolectric keeps statics between tests and never stops what earlier tests started: their
     *  activities still count as foreground, and their screens and RtService still listen to RtHub
     *  (with tokens since revoked). Only the app-wide listeners, Kotlin objects, stay. */
    private fun forgetOtherTests() {
        SelrovelApp::class.java.getDeclaredField("foregroundCount").apply { isAccessible = true }.setInt(null, 0)
        val listeners = RtHub::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(RtHub)
        (listeners as MutableSet<*>).removeIf { l -> l!!.javaClass.declaredFields.none { it.name == "INSTANCE" } }
    }

    /** Logs in as [user] and keeps the session, as LoginActivity does; with [realtime] the
     *  realtime link comes up too. Returns the token. */
    fun logIn(realtime: Boolean = false): String {
        var token = ""
        ApiClient.login(user.company, user.username, user.password) { _, json, _ -> token = json?.optString("token").orEmpty() }
        waitFor("login") { token.isNotEmpty() }
        Session.save(RuntimeEnvironment.getApplication(), token, user.name, user.username, user.companyName)
        if (realtime) {
            RtHub.start(token)
            waitFor("realtime") { RtHub.connected }
        }
        return token
    }

    /** Runs the main looper until [cond] holds (network answers arrive on other threads). The
     *  clock moves with it, so frames run and a layout's sync barrier lifts. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }
}
