/*
 * Owns one realtime socket session and relays its connection state and events to registered
 * listeners. start creates an RtSocket whose callbacks carry a generation number, and stop raises
 * that number so callbacks from a closed socket are ignored. Connected state, host-online state
 * and the moment the link went down are kept here for readers. A partial wake lock is held while
 * the socket redials in the background. Foreground, push and network hooks either probe the
 * current socket or nudge it, depending on whether it reports connected.
 */
package com.selrovel.scrm

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet

object RtHub {
    interface Listener { fun onRtState(connected: Boolean); fun onRtEvent(type: String, data: JSONObject) }

    /**
     * Copy-on-write set, so listeners can add or remove themselves while a broadcast loop is
     * iterating, and adding the same listener twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    @Volatile var appContext: Context? = null
    private var socket: RtSocket? = null
    // socket 代次：eventListener 抓 start 时的代次比较。stop/start 递增——防账号切换/重登时旧 RtSocket
    // 的 onAuthLost 晚到压掉新会话。
    private var socketGen = 0
    @Volatile var onAuthLost: ((String) -> Unit)? = null
    @Volatile var onServerTime: ((String) -> Unit)? = null

    var connected = false; private set
    var hostOnline = false; private set
    // 断线持续超过此时长才提示
    const val DOWN_HINT_AFTER_MS = 3000L
    /**
     * Elapsed-realtime mark of when the link went down; 0 means connected or stopped, and
     * downForMs then reports 0.
     */
    private var downSince = 0L
    /**
     * Example: down since elapsedRealtime 10_000 and now 13_500 gives 3_500, which is past
     * DOWN_HINT_AFTER_MS.
     */
    fun downForMs(): Long = if (!connected && downSince != 0L) SystemClock.elapsedRealtime() - downSince else 0L

    // RtSocket 背景重拨持的 WakeLock——放 RtHub：随单例生死同寿，RtSocket 代次非 1:1 收不了尾
    private var redialWake: PowerManager.WakeLock? = null
    private fun holdRedialWake(hold: Boolean) {
        val app = appContext ?: return
        try {
            if (hold) {
                // The lock is created once and reused; with reference counting off, repeated
                // acquires do not stack and a single release drops it.
                val wl = redialWake ?: (app.getSystemService(PowerManager::class.java)
                    ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "selrovel:redial")
                    ?.apply { setReferenceCounted(false) }?.also { redialWake = it })
                // The 30-second timeout lets the lock lapse by itself if no release callback
                // arrives.
                wl?.acquire(30_000L)
            } else redialWake?.takeIf { it.isHeld }?.release()
        } catch (t: Throwable) {
            BlackBox.log("ws.wake-fail", (t.message ?: t.javaClass.simpleName).take(60))
        }
    }

    fun start(token: String) {
        // A second start while a socket exists does nothing, even with a different token; restart
        // is the way to switch tokens.
        if (socket != null) return
        // Each callback below compares this captured value with socketGen and drops itself once
        // stop has raised it.
        val gen = ++socketGen
        downSince = SystemClock.elapsedRealtime()
        val s = RtSocket(token, object : RtSocket.Listener {
            override fun onSocketState(c: Boolean) {
                if (gen != socketGen) return
                connected = c
                // Keeps the first down timestamp across repeated disconnect reports, so downForMs
                // measures the whole outage and not only the latest drop.
                downSince = if (c) 0L else downSince.takeIf { it != 0L } ?: SystemClock.elapsedRealtime()
                for (l in listeners) l.onRtState(c)
            }
            override fun onSocketEvent(type: String, data: JSONObject) {
                if (gen != socketGen) return
                if (type == "hello.ok") {
                    // A missing hostOnline field keeps the previous value.
                    hostOnline = data.optBoolean("hostOnline", hostOnline)
                    data.optString("serverTime").takeIf { it.isNotEmpty() }?.let { onServerTime?.invoke(it) }
                } else if (type == "host.status") {
                    // 黑匣子只记在线边沿（状态变化才记，不洪水）；事件本身照常广播
                    val online = data.optBoolean("online", false)
                    if (online != hostOnline) BlackBox.log(if (online) "host.up" else "host.down")
                    hostOnline = online
                }
                for (l in listeners) l.onRtEvent(type, data)
            }
            override fun onSocketAuthLost(message: String) {
                if (gen != socketGen) return
                // stop raises the generation first, so any later callbacks from this socket are
                // ignored.
                stop()
                onAuthLost?.invoke(message)
            }
        })
        // 背景重拨时由 RtSocket 回调持/放 WakeLock；锁放在单例宿主上，因为 RtSocket 代次非 1:1
        s.setOnBackgroundRedial { holdRedialWake(it) }
        s.connect()
        socket = s
    }

    fun stop() {
        // Raising the generation before close drops any callbacks the old socket fires while
        // closing.
        socketGen++
        socket?.close()
        socket = null
        connected = false
        hostOnline = false
        downSince = 0L
        holdRedialWake(false)
    }

    fun wakeUp() {
        val s = socket ?: return
        // RT 看着"已连接"≠活着：进前台可能刚解冻、底下 socket 早已失效。
        // 已连接则探测一次，未连接则催促重连。
        if (connected) s.probeOnForeground() else s.nudge("fg")
    }

    // push 到达：RT 已在线不动；断开时催促重连
    fun onPushArrived() { if (!connected) socket?.nudge("push") }

    // 网络可用：断开时催促重连
    fun onNetworkAvailable() { if (!connected) socket?.nudge("net") }

    // 以新 token 强制重连
    fun restart(token: String) { stop(); start(token) }

    /**
     * Returns false when no session is running.
     */
    fun send(type: String, data: JSONObject): Boolean = socket?.send(type, data) ?: false

    // 本机伪事件（无服务器对应事件）经广播出口进各已注册 listener。凡跳过 RT
    // 直接改列表项的本地流程，都走这里，保证活跃 listener 都收到——别只在单个 listener 里手动接线。
    fun emitLocal(type: String, data: JSONObject) { for (l in listeners) l.onRtEvent(type, data) }

    fun addListener(l: Listener) = listeners.add(l)
    fun removeListener(l: Listener) = listeners.remove(l)
}
