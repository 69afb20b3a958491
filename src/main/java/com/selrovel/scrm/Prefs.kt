package com.selrovel.scrm

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地设置，存于 "prefs" 文件（与 Badge / PushRepo / LogUploader 共用，不动它们的键）。
 *
 * 键：
 * - `darkMode`：深色模式 "light" / "dark" / "system"。
 * - `cloud.*`：云端同步类设置的本地副本：各平台通知开关 `cloud.snsNotify.<sns>`、译文语气
 *   `cloud.translateTone`、默认翻译语言 `cloud.translateDefaultLang`（见 [cloudString]）。
 *   [resetCloudSyncedSettings] 清掉所有 `cloud.` 前缀的键；以后缓存的云端设置也用这个前缀。
 * - `mute.<accountId>|<contactKey>`：免打扰截止时间（毫秒，0 = 不过期）。
 * - `unread.<accountId>|<contactKey>`：本地未读数；`unreadManual.<…>`：用户手动标为未读。
 * - `accountSns.<cacheOwner>`：账号 → 平台映射（JSON 对象字符串），按登录归属分开存。
 * - 其余是调用方自带的通用键（ServerClock 的 serverClock*）。
 *
 * SharedPreferences 本身线程安全，写入都用 apply()。
 */
object Prefs {
    private const val FILE = "prefs"
    private const val KEY_DARK = "darkMode"
    private const val CLOUD = "cloud."
    private const val SNS_NOTIFY = CLOUD + "snsNotify."
    private const val MUTE = "mute."
    private const val UNREAD = "unread."
    private const val UNREAD_MANUAL = "unreadManual."
    private const val ACCOUNT_SNS = "accountSns."

    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private fun chat(accountId: String, contactKey: String) = "$accountId|$contactKey"

    /** "light" / "dark"，其余一律 "system"（跟随系统）。 */
    fun darkMode(ctx: Context): String {
        val v = runCatching { sp(ctx).getString(KEY_DARK, null) }.getOrNull().orEmpty()
        return if (v == "light" || v == "dark") v else "system"
    }

    /** 只存值；应用到界面（AppCompatDelegate）由调用方负责。 */
    fun setDarkMode(ctx: Context, mode: String) {
        val v = if (mode == "light" || mode == "dark") mode else "system"
        sp(ctx).edit().putString(KEY_DARK, v).apply()
    }

    /** 新用户登录前调用：删掉所有 `cloud.` 前缀的键（见类注释），其他键不动。 */
    fun resetCloudSyncedSettings(ctx: Context) {
        val p = sp(ctx)
        val keys = p.all.keys.filter { it.startsWith(CLOUD) }
        if (keys.isEmpty()) return
        val e = p.edit()
        keys.forEach { e.remove(it) }
        e.apply()
    }

    /** 服务端下发的平台通知开关，只存本地。 */
    fun setSnsNotify(ctx: Context, sns: String, enabled: Boolean) {
        sp(ctx).edit().putBoolean(SNS_NOTIFY + sns, enabled).apply()
    }

    /** 默认开：收到 sns.notifyPref 之前照常通知。 */
    fun snsNotifyOn(ctx: Context, sns: String): Boolean = boolValue(ctx, SNS_NOTIFY + sns, true)

    /** 云端设置的本地副本（"我"页先显示它，再以服务端为准）；没有时为 null。 */
    fun cloudString(ctx: Context, name: String): String? =
        runCatching { sp(ctx).getString(CLOUD + name, null) }.getOrNull()

    fun setCloudString(ctx: Context, name: String, value: String) {
        sp(ctx).edit().putString(CLOUD + name, value).apply()
    }

    /** 已静音且未过期（截止时间 0 = 永久）。 */
    fun isMuted(ctx: Context, accountId: String, contactKey: String): Boolean {
        val key = MUTE + chat(accountId, contactKey)
        val p = sp(ctx)
        if (!p.contains(key)) return false
        val until = longValue(ctx, key, 0L)
        return until == 0L || until > System.currentTimeMillis()
    }

    /** muted=false 删键；untilMs 为 0 表示不过期。 */
    fun setMuted(ctx: Context, accountId: String, contactKey: String, muted: Boolean, untilMs: Long) {
        val key = MUTE + chat(accountId, contactKey)
        val e = sp(ctx).edit()
        if (muted) e.putLong(key, untilMs.coerceAtLeast(0L)) else e.remove(key)
        e.apply()
    }

    /** 本地未读数；-1 = 未知。 */
    fun unreadCountOf(ctx: Context, accountId: String, contactKey: String): Int =
        runCatching { sp(ctx).getInt(UNREAD + chat(accountId, contactKey), -1) }.getOrDefault(-1)

    fun setUnreadCount(ctx: Context, accountId: String, contactKey: String, count: Int) {
        sp(ctx).edit().putInt(UNREAD + chat(accountId, contactKey), count).apply()
    }

    /** 未读数 > 0。 */
    fun isUnread(ctx: Context, accountId: String, contactKey: String): Boolean =
        unreadCountOf(ctx, accountId, contactKey) > 0

    fun isUnreadManual(ctx: Context, accountId: String, contactKey: String): Boolean =
        boolValue(ctx, UNREAD_MANUAL + chat(accountId, contactKey), false)

    /** false 直接删键。 */
    fun setUnreadManual(ctx: Context, accountId: String, contactKey: String, manual: Boolean) {
        val key = UNREAD_MANUAL + chat(accountId, contactKey)
        val e = sp(ctx).edit()
        if (manual) e.putBoolean(key, true) else e.remove(key)
        e.apply()
    }

    /**
     * /rt/app/chats 的行（主列表与已归档页）以服务端为准：写进本地未读数与免打扰（点开 / 标记再在本地改），
     * 别处设的免打扰这台手机也跟着静音。没有 muted 字段的行不动免打扰。
     */
    fun noteChatRows(ctx: Context, rows: JSONArray) {
        for (i in 0 until rows.length()) {
            val o = rows.optJSONObject(i) ?: continue
            val acc = o.optString("accountId")
            val key = o.optString("contactKey")
            setUnreadCount(ctx, acc, key, o.optInt("unread", 0))
            if (o.has("muted")) setMuted(ctx, acc, key, o.optBoolean("muted"), 0L)
        }
    }

    // —— 通用键值：类型不符（旧版本写过别的类型）时按缺省值处理 ——

    fun longValue(ctx: Context, key: String, default: Long): Long =
        runCatching { sp(ctx).getLong(key, default) }.getOrDefault(default)

    fun boolValue(ctx: Context, key: String, default: Boolean): Boolean =
        runCatching { sp(ctx).getBoolean(key, default) }.getOrDefault(default)

    fun setLongValue(ctx: Context, key: String, value: Long) {
        sp(ctx).edit().putLong(key, value).apply()
    }

    fun setBoolValue(ctx: Context, key: String, value: Boolean) {
        sp(ctx).edit().putBoolean(key, value).apply()
    }

    /** 当前登录归属（Session.cacheOwner）的账号 → 平台映射；未登录或读不出时为空。 */
    fun accountSnsMap(ctx: Context): Map<String, String> {
        val owner = Session.cacheOwner(ctx)
        if (owner.isEmpty()) return emptyMap()
        val raw = runCatching { sp(ctx).getString(ACCOUNT_SNS + owner, null) }.getOrNull() ?: return emptyMap()
        return try {
            val obj = JSONObject(raw)
            val out = HashMap<String, String>()
            for (k in obj.keys()) {
                val v = obj.optString(k)
                if (k.isNotEmpty() && v.isNotEmpty()) out[k] = v
            }
            out
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /** 存到当前登录归属下；未登录（无归属）时不存。 */
    fun setAccountSnsMap(ctx: Context, map: Map<String, String>) {
        val owner = Session.cacheOwner(ctx)
        if (owner.isEmpty()) return
        val obj = JSONObject()
        for ((k, v) in map) obj.put(k, v)
        sp(ctx).edit().putString(ACCOUNT_SNS + owner, obj.toString()).apply()
    }
}
