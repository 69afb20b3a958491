/*
 * Stores the push registration id in prefs and registers it with the server along with the session
 * token and caps. report dedupes with a signature that is stored only after a successful post, so
 * failures are retried. scheduleReport repeats report at fixed delays. The saved id from saveRegId
 * is preferred over querying the SDK.
 */
package com.selrovel.scrm

import android.content.Context
import android.os.Handler
import android.os.Looper
import cn.jpush.android.api.JPushInterface
import org.json.JSONObject

/**
 * app 推送(极光)注册上报。
 * 要点:registrationId 优先取本地保存的,没有再取 JPushInterface.getRegistrationID;
 * 上报幂等(token+regId+能力签名没变不重报);只在登录后上报。
 */
object PushRepo {
    private const val PREFS = "prefs"

    fun saveRegId(context: Context, regId: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("jpushRegId", regId).apply()
    }

    /**
     * The saved id wins; the SDK is queried only when nothing is saved, a non-empty result is
     * cached, and an SDK failure yields "".
     */
    private fun regId(context: Context): String {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = p.getString("jpushRegId", "") ?: ""
        if (saved.isNotEmpty()) return saved
        val live = try {
            JPushInterface.getRegistrationID(context)
        } catch (t: Throwable) {
            ""
        }
        if (!live.isNullOrEmpty()) saveRegId(context, live)
        return live ?: ""
    }

    /** 拿到 regId 就上报(登录后);幂等:token+regId+能力签名没变不重报 */
    fun report(context: Context) {
        val token = Session.token(context)
        val regId = regId(context)
        if (token.isEmpty() || regId.isEmpty()) return
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The signature joins token, regId and caps; changing any one, such as a new token after
        // re-login, triggers a new report.
        val sig = "$token|$regId|${Sns.capsSig()}"
        if (p.getString("jpushReported", "") == sig) return
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (t: Throwable) {
            ""
        }
        val body = JSONObject()
            .put("jpush_registration_id", regId)
            .put("caps", Sns.capsBody())
        // app_version is omitted when versionName is null or the package lookup throws.
        if (version.isNotEmpty()) body.put("app_version", version)
        ApiClient.postJson("/rt/app/jpush/register", body, token) { ok, _, _ ->
            // 上报成功才记下签名,否则下次重试
            if (ok) {
                p.edit().putString("jpushReported", sig).apply()
            }
        }
    }

    /** regId 由 SDK 异步生成,单次上报时可能还拿不到,故按几个延迟时点重复上报(上报本身幂等)。 */
    fun scheduleReport(context: Context) {
        // The delayed callbacks hold the application context rather than the caller's.
        val app = context.applicationContext
        val h = Handler(Looper.getMainLooper())
        // Six attempts, from 0 to 90 seconds; after one succeeds, later ones stop at the signature
        // check.
        for (d in intArrayOf(0, 3000, 8000, 20000, 45000, 90000)) {
            h.postDelayed({ report(app) }, d.toLong())
        }
    }
}
