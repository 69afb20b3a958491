package com.selrovel.scrm

import android.os.Handler
import android.os.Looper
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * RT 长连接：OkHttp WebSocket 连 `BASE_URL` 的 ws(s) 形式 + `/rt/app/ws`，Bearer 鉴权，帧 `{type, data}`。
 * 断线按 1s→2s→4s… 封顶 30s 退避重拨（hello.ok 后复位）；关闭码 4401 = token 被拒，只报一次、永不重拨。
 * Listener 回调一律在主线程；状态只在主线程改，OkHttp 回调按代次投递，旧 WebSocket 的晚到回调丢弃。
 */
internal class RtSocket(private val token: String, private val listener: Listener) {
    interface Listener {
        fun onSocketState(connected: Boolean)
        fun onSocketEvent(type: String, data: JSONObject)
        fun onSocketAuthLost(message: String)
    }

    private companion object {
        const val AUTH_LOST_CODE = 4401
        const val BACKOFF_MIN_MS = 1_000L; const val BACKOFF_MAX_MS = 30_000L; const val PROBE_TIMEOUT_MS = 5_000L
    }

    private val main = Handler(Looper.getMainLooper())
    private var ws: WebSocket? = null          // 当前代的 socket（拨号中或已连上）
    @Volatile private var open: WebSocket? = null  // 已 onOpen 的 socket，send 用（任意线程）
    private var gen = 0
    private var connected = false
    private var closed = false
    private var backoffMs = BACKOFF_MIN_MS
    private var redialPending = false
    private var onBackgroundRedial: ((Boolean) -> Unit)? = null
    private var holding = false
    private val redial = Runnable { redialPending = false; dial() }
    private var probe: Runnable? = null

    fun setOnBackgroundRedial(cb: (Boolean) -> Unit) { onBackgroundRedial = cb }

    fun connect() = onMain { if (!closed && ws == null && !redialPending) dial() }

    fun close() = onMain {
        if (closed) return@onMain
        closed = true
        gen++
        stopTimers()
        open = null
        ws?.close(1000, null)
        ws = null
        connected = false
        BlackBox.log("ws.close", "local")
        holdWake(false)
    }

    // 看着已连接：发 ping，5 秒内没 pong 就当死链——掐掉重拨
    fun probeOnForeground() = onMain {
        val s = open
        if (s == null || closed || !connected || probe != null || !s.send(frame("ping", JSONObject()))) return@onMain
        val g = gen
        probe = Runnable {
            probe = null
            if (g == gen && !closed) { BlackBox.log("ws.probe-timeout"); down(-1, "probe-timeout") }
        }.also { main.postDelayed(it, PROBE_TIMEOUT_MS) }
    }

    // 未连接时催促：取消退避，立即重拨
    fun nudge(reason: String) = onMain {
        if (closed || connected) return@onMain
        BlackBox.log("ws.nudge", reason)
        dial()
    }

    fun send(type: String, data: JSONObject): Boolean = open?.send(frame(type, data)) ?: false

    private fun frame(type: String, data: JSONObject) = JSONObject().put("type", type).put("data", data).toString()

    private fun dial() {
        if (closed) return
        stopTimers()
        ws?.cancel()
        open = null
        val g = ++gen
        val base = ApiClient.BASE_URL
        val url = when {
            base.startsWith("https://") -> "wss://" + base.removePrefix("https://")
            base.startsWith("http://") -> "ws://" + base.removePrefix("http://")
            else -> base
        } + "/rt/app/ws"
        val req = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
        ws = ApiClient.wsHttp.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = post(g) { opened(webSocket) }
            override fun onMessage(webSocket: WebSocket, text: String) = post(g) { message(text) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                post(g) { down(code, reason) }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = post(g) { down(code, reason) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // 升级被拒 401：按鉴权失效处理，message 取响应体（读不到为空）
                if (response?.code == 401) {
                    val msg = runCatching { JSONObject(response.body?.string().orEmpty()).optString("message") }.getOrDefault("")
                    post(g) { down(AUTH_LOST_CODE, msg) }
                } else post(g) { down(-1, (t.message ?: t.javaClass.simpleName)) }
            }
        })
    }

    private fun opened(s: WebSocket) {
        open = s
        if (!connected) {
            connected = true
            BlackBox.log("ws.open", "gen=$gen")
            listener.onSocketState(true)
        }
        holdWake(false)
    }

    private fun message(text: String) {
        val obj = runCatching { JSONObject(text) }.getOrNull() ?: return
        val type = obj.optString("type")
        if (type.isEmpty()) return
        if (type == "pong") { probe?.let { main.removeCallbacks(it) }; probe = null; return }
        if (type == "hello.ok") backoffMs = BACKOFF_MIN_MS
        listener.onSocketEvent(type, obj.optJSONObject("data") ?: JSONObject())
    }

    // 这一代结束：代次 +1，之后它的 onClosed/onFailure 都不再处理
    private fun down(code: Int, reason: String) {
        gen++
        ws?.cancel()
        ws = null
        open = null
        stopTimers()
        if (code == AUTH_LOST_CODE) {
            closed = true
            BlackBox.log("ws.auth-lost", reason.take(60))
            holdWake(false)
            listener.onSocketAuthLost(reason)
            return
        }
        if (connected) {
            connected = false
            BlackBox.log("ws.down", "code=$code err=${reason.take(60)}")
            listener.onSocketState(false)
        }
        val delay = backoffMs
        backoffMs = (backoffMs * 2).coerceAtMost(BACKOFF_MAX_MS)
        redialPending = true
        main.postDelayed(redial, delay)
        // 后台重拨：让宿主持 WakeLock（每次排期都续一次），连上或关闭时放
        if (!SelrovelApp.isForeground) { holding = true; onBackgroundRedial?.invoke(true) }
    }

    private fun stopTimers() {
        main.removeCallbacks(redial)
        redialPending = false
        probe?.let { main.removeCallbacks(it) }
        probe = null
    }

    private fun holdWake(hold: Boolean) {
        if (hold == holding) return
        holding = hold
        onBackgroundRedial?.invoke(hold)
    }

    private fun post(g: Int, f: () -> Unit) { main.post { if (g == gen && !closed) f() } }

    private inline fun onMain(crossinline f: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) f() else main.post { f() }
    }
}
