package com.selrovel.scrm.standin

// Part of the stand-in backend (StandInBackend) for tests and the start; not the real server.

import java.io.File
import java.time.Instant
import okio.Buffer
import org.json.JSONObject

/** Accounts tab and me tab: account sync, log-out, translate settings, notify switch, app update. */
internal fun StandInBackend.installAccounts() {
    // The PC (host) reports the accounts it holds: those whose host is online count as synced.
    route("POST", "/rt/app/accounts/sync") {
        val n = synchronized(accounts) { accounts.count { it.hostOnline } }
        json(200, ok().put("synced", n))
    }
    route("POST", "/rt/app/logout") { call ->
        revoke(call.token)
        json(200, ok())
    }
    setting("translate-tone", "tone") { it in TONES }
    setting("translate-default-lang", "lang") { true }
    // Per-platform notify switch: kept per user, then every socket hears sns.notifyPref.
    route("PUT", "/rt/app/sns-notify") { call ->
        val sns = call.body.optString("sns").trim().lowercase()
        val enabled = call.body.opt("enabled") as? Boolean
        if (sns.isEmpty() || enabled == null) return@route json(200, fail("sns and enabled required"))
        settings["${call.user!!.userId}|snsNotify.$sns"] = enabled
        push("sns.notifyPref", JSONObject().put("sns", sns).put("enabled", enabled))
        json(200, ok())
    }
    route("GET", "/rt/app/check-update") { call ->
        val r = release
        json(200, ok().put("hasVersion", true).put("versionCode", r.versionCode).put("versionName", r.versionName)
            .put("url", "${call.url.scheme}://${call.url.host}:${call.url.port}/dl/update.apk")
            .put("notes", ""))
    }
    route("GET", "/dl/update.apk") { apk(release.apkVersionCode) }
}

private val TONES = setOf("standard", "friendly", "professional")

/** GET/PUT `/rt/app/<path>` of one per-user string setting `{<field>, updatedAt}`; null until set. */
private fun StandInBackend.setting(path: String, field: String, valid: (String) -> Boolean) {
    route("GET", "/rt/app/$path") { call ->
        val v = settings["${call.user!!.userId}|$path"] as? Pair<*, *>
        json(200, ok().put(field, v?.first ?: JSONObject.NULL).put("updatedAt", v?.second ?: JSONObject.NULL))
    }
    route("PUT", "/rt/app/$path") { call ->
        val v = call.body.optString(field)
        if (!valid(v)) return@route json(200, fail("bad $field"))
        settings["${call.user!!.userId}|$path"] = v to Instant.now().toString()
        json(200, ok())
    }
}

/** A minimal APK of the app's package, built with aapt (a build tool here), that carries [versionCode]. */
private fun StandInBackend.apk(versionCode: Long) = run {
    val dir = File(System.getProperty("java.io.tmpdir"), "standin-apk-$versionCode").apply { mkdirs() }
    val out = File(dir, "update.apk")
    if (!out.exists()) {
        File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            |  package="com.selrovel.scrm" android:versionCode="$versionCode" android:versionName="v$versionCode"><application/></manifest>""".trimMargin())
        val p = ProcessBuilder("aapt", "package", "-f", "-M", "AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "update.apk")
            .directory(dir).redirectErrorStream(true).start()
        check(p.waitFor() == 0) { "aapt: " + p.inputStream.bufferedReader().readText() }
    }
    okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
        .setBody(Buffer().write(out.readBytes()))
}
