package com.selrovel.scrm

import android.os.SystemClock

/**
 * 首次同步探针：登录开始时 [begin] 计时，首次聊天列表/账号加载完成时 [end] 记一行
 * `sync.first` 到黑匣子；登录失败时 [cancel]。每次 begin 最多记一次。
 */
object FirstSyncProbe {
    /** 计时起点（elapsedRealtime），0 = 未在计时。 */
    private var startedAt = 0L

    @Synchronized
    fun begin() {
        startedAt = SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun cancel() {
        startedAt = 0L
    }

    /** 首次同步完成（TabsActivity 在首次聊天列表/账号加载后调用，what 如 "chats"）。未计时则忽略。 */
    fun end(what: String) {
        val t0 = synchronized(this) {
            val t = startedAt
            startedAt = 0L
            t
        }
        if (t0 == 0L) return
        BlackBox.log("sync.first", "ms=${SystemClock.elapsedRealtime() - t0} what=$what")
    }
}
