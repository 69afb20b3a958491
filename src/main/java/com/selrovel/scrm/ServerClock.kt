/*
 * Holds an offset from elapsedRealtime to server time, loaded lazily from Prefs and replaced by
 * sync. ensureLoaded runs once under double-checked locking and is called before reads in now and
 * deviceSkewMs. nowUnsafe skips it and so sees only what is already in memory. All readers use the
 * system clock until synced is true.
 */
package com.selrovel.scrm

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import java.time.Instant

/**
 * 服务端时间：以 serverTime 定锚，之后由 elapsedRealtime 外推，不受系统时钟调整影响。
 * 锚与 boot id 一并存入 Prefs；重启后（boot id 变化）锚作废，未校钟时退回系统时钟。
 */
object ServerClock {
    private const val KEY_OFFSET = "serverClockOffsetMs"   // serverTime − elapsedRealtime（单调，免疫时钟纠偏）
    private const val KEY_SYNCED = "serverClockSynced"
    private const val KEY_BOOT_ID = "serverClockBootId"    // 锚定时的 boot id（开机次数；不同即视为重启）

    @Volatile private var offsetMs = 0L
    @Volatile private var synced = false
    @Volatile private var loaded = false

    // boot id = 系统记的开机次数，不随系统时钟调整而变
    private fun currentBootId(context: Context) =
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1).toLong()

    private fun ensureLoaded(context: Context) {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            val savedBoot = Prefs.longValue(context, KEY_BOOT_ID, Long.MIN_VALUE)
            // Long.MIN_VALUE marks no saved boot; if BOOT_COUNT is unavailable, both sides read -1
            // and compare equal.
            val bootSame = savedBoot != Long.MIN_VALUE && savedBoot == currentBootId(context)
            offsetMs = if (bootSame) Prefs.longValue(context, KEY_OFFSET, 0L) else 0L
            synced = bootSame && Prefs.boolValue(context, KEY_SYNCED, false)
            loaded = true
        }
    }

    fun sync(context: Context, serverTimeIso: String?) {
        if (serverTimeIso.isNullOrEmpty()) return
        // An unparseable or missing timestamp returns early and leaves the current anchor
        // untouched.
        val serverMs = try {
            Instant.parse(serverTimeIso).toEpochMilli()
        } catch (_: Exception) {
            return
        }
        // Loading first means a later first call to ensureLoaded cannot replace the fresh offset
        // set below with stored values.
        ensureLoaded(context)
        // Example: server time 1_000_000 ms at elapsedRealtime 50_000 stores offset 950_000, and
        // now then adds the current elapsed time to it.
        offsetMs = serverMs - SystemClock.elapsedRealtime()
        synced = true
        Prefs.setLongValue(context, KEY_OFFSET, offsetMs)
        Prefs.setBoolValue(context, KEY_SYNCED, true)
        Prefs.setLongValue(context, KEY_BOOT_ID, currentBootId(context))
    }

    fun now(context: Context): Long {
        ensureLoaded(context)
        return if (synced) SystemClock.elapsedRealtime() + offsetMs else System.currentTimeMillis()
    }

    // 设备钟 − 服务端钟（正=设备超前）。未校钟返 0。
    fun deviceSkewMs(context: Context): Long {
        ensureLoaded(context)
        // Example: device clock 10_500 against a server estimate of 10_000 gives +500, meaning the
        // device runs ahead.
        return if (synced) System.currentTimeMillis() -
            (SystemClock.elapsedRealtime() + offsetMs) else 0L
    }

    /** 不读 Prefs、不 ensureLoaded 的快速路径，用当前内存态 */
    fun nowUnsafe(): Long =
        if (synced) SystemClock.elapsedRealtime() + offsetMs else System.currentTimeMillis()
}
