/*
 * Maintains the launcher badge from an unread total kept in shared preferences, together with a
 * suppressed flag and a reported count. setTotal stores the total and shows it unless suppressed.
 * onNewMessage clears suppression and shows the total. suppress sets the flag, zeroes the reported
 * count, cancels message notifications and shows 0. All three reach the launcher only through
 * apply, which sets the number via JPush and also broadcasts BADGE_COUNT_UPDATE naming the launch
 * activity. nextNumber hands out the part of the total not yet reported.
 */
package com.selrovel.scrm

import android.content.Context
import android.content.Intent
import cn.jpush.android.api.JPushInterface

/**
 * 桌面角标：通过 JPush 设置，另发一条 BADGE_COUNT_UPDATE 广播（三星）。
 * 由 setTotal/onNewMessage/suppress 维护，唯一出口是 apply()。
 */
object Badge {

    private const val PREFS = "prefs"
    private const val KEY_TOTAL = "badgeTotal"
    private const val KEY_REPORTED = "badgeReported"
    private const val KEY_SUPPRESSED = "badgeSuppressed"

    /** 失败只记一次日志；两路都成功后重置。 */
    private var loggedFailure = false

    /** 记下未读总数；角标未被压住时立即更新。 */
    fun setTotal(context: Context, total: Int) {
        // Negative totals are stored as 0.
        val value = total.coerceAtLeast(0)
        prefs(context).edit().putInt(KEY_TOTAL, value).apply()
        if (!suppressed(context)) apply(context, value)
    }

    /** 来了新消息：清掉「压住了角标」的标记，按总数把角标显出来。 */
    fun onNewMessage(context: Context) {
        prefs(context).edit().putBoolean(KEY_SUPPRESSED, false).apply()
        apply(context, total(context))
    }

    /** 压住角标：已报数清零、取消消息通知，角标置 0。 */
    fun suppress(context: Context) {
        prefs(context).edit().putBoolean(KEY_SUPPRESSED, true).putInt(KEY_REPORTED, 0).apply()
        Notifier.cancelAllMessages(context)
        apply(context, 0)
    }

    /** 记下的未读总数。 */
    fun total(context: Context): Int = prefs(context).getInt(KEY_TOTAL, 0)

    /** 返回总数比已报数多出的部分，并把它记为已报。 */
    @Synchronized
    fun nextNumber(context: Context): Int {
        // Synchronized so two callers cannot read the same reported value and both hand out the
        // same difference. For example, total 5 with reported 3 returns 2 and stores 5, while
        // total 2 with reported 5 returns 0 and writes nothing.
        val total = total(context)
        if (total <= 0) return 0
        val reported = prefs(context).getInt(KEY_REPORTED, 0)
        val missing = (total - reported).coerceAtLeast(0)
        if (missing > 0) prefs(context).edit().putInt(KEY_REPORTED, reported + missing).apply()
        return missing
    }

    private fun suppressed(context: Context): Boolean = prefs(context).getBoolean(KEY_SUPPRESSED, false)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 应用角标：JPush 设置数字，再给三星发广播。任一方失败只记一次日志。 */
    private fun apply(context: Context, count: Int) {
        val safeCount = count.coerceAtLeast(0)
        val app = context.applicationContext
        var failed = false
        try {
            JPushInterface.setBadgeNumber(app, safeCount)
        } catch (e: Throwable) {
            failed = true
            noteFailure("jpush", e)
        }
        try {
            // Without a launch activity no broadcast is sent, and this path does not count as
            // failed.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            val cls = launch?.component?.className
            if (cls != null) {
                val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE").apply {
                    putExtra("badge_count", safeCount)
                    putExtra("badge_count_package_name", app.packageName)
                    putExtra("badge_count_class_name", cls)
                }
                app.sendBroadcast(intent)
            }
        } catch (e: Throwable) {
            failed = true
            noteFailure("samsung", e)
        }
        // 两路都成功：下次再失败还能记日志。
        if (!failed) loggedFailure = false
    }

    private fun noteFailure(way: String, e: Throwable) {
        if (loggedFailure) return
        loggedFailure = true
        BlackBox.log("badge.fail", "way=$way ${e.message ?: e.javaClass.simpleName}")
    }
}
