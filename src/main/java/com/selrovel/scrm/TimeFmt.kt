/*
 * Formats ISO-8601 instants for lists, choosing time or date by age measured against the server
 * clock, and gives a millisecond value for sorting.
 */
package com.selrovel.scrm

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/// 列表时间戳：20 小时内 HH:mm，更早 M月d日。
object TimeFmt {
    /**
     * The zone is read once when the object initialises, and both formatters render in it.
     */
    private val hm = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
    private val md = DateTimeFormatter.ofPattern("M月d日").withZone(ZoneId.systemDefault())

    fun short(iso: String?): String {
        if (iso.isNullOrEmpty()) return ""
        return try {
            val t = Instant.parse(iso)
            // 按服务端时钟计算时差（秒）。
            val age = ServerClock.nowUnsafe() / 1000 - t.epochSecond
            (if (age < 20 * 3600L) hm else md).format(t)
        } catch (e: Exception) {
            ""
        }
    }

    /// 毫秒时间戳；为空或解析失败返回 Long.MAX_VALUE。
    fun epoch(iso: String?): Long {
        if (iso.isNullOrEmpty()) return Long.MAX_VALUE
        return try {
            Instant.parse(iso).toEpochMilli()
        } catch (e: Exception) {
            // MAX_VALUE puts empty or unparseable stamps last in an ascending sort.
            Long.MAX_VALUE
        }
    }
}
