/*
 * Measures the gaps between Choreographer frame callbacks, sums them per screen name, and logs the
 * totals to BlackBox under ui.jank. start posts the callback, and each doFrame re-posts itself
 * while running. onScreen and stop flush the totals. The counters are shared state that flush
 * resets.
 */
package com.selrovel.scrm

import android.content.Context
import android.view.Choreographer

/** UI 卡顿监测。Choreographer 帧回调测帧间隔，按"当前屏"累计，屏幕切换时落一条 ui.jank 汇总。
 *  主线程阻塞时这些帧不回调，正好记卡死。 */
internal object JankMonitor : Choreographer.FrameCallback {
    private var running = false
    private var screen = ""
    private var lastNs = 0L
    private var frames = 0
    private var slow33 = 0
    private var slow100 = 0
    private var frozen700 = 0
    private var maxMs = 0L

    fun start(context: Context) {
        if (running) return
        running = true
        lastNs = 0L
        Choreographer.getInstance().postFrameCallback(this)
    }

    fun stop() {
        if (!running) return
        running = false
        Choreographer.getInstance().removeFrameCallback(this)
        flush()
    }

    /** 屏幕切换：先落上一屏汇总再归零（本屏之前累计的算入上一屏）。 */
    fun onScreen(name: String) {
        if (name == screen) return
        flush()
        screen = name
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (!running) return
        // A zero lastNs marks the first frame after start or a flush. That frame only sets the
        // baseline, so a gap spanning the reset is never counted.
        if (lastNs != 0L) {
            frames++
            val ms = (frameTimeNanos - lastNs) / 1_000_000
            // The thresholds overlap: a 120 ms gap raises both slow33 and slow100. ms is
            // truncated, so a 33.9 ms gap is not counted as slow.
            if (ms > 33) slow33++
            if (ms > 100) slow100++
            if (ms > 700) frozen700++
            if (ms > maxMs) maxMs = ms
        }
        lastNs = frameTimeNanos
        Choreographer.getInstance().postFrameCallback(this)
    }

    private fun flush() {
        if (frames == 0) return
        BlackBox.log(
            "ui.jank",
            "screen=$screen frames=$frames slow33=$slow33 slow100=$slow100 frozen700=$frozen700 max=${maxMs}ms",
        )
        frames = 0
        slow33 = 0
        slow100 = 0
        frozen700 = 0
        maxMs = 0L
        lastNs = 0L
    }
}
