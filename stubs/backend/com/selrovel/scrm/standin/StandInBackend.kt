package com.selrovel.scrm.standin

import java.io.IOException
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * 替身后端:测试和启动程序在进程内起的小型内存服务端,不是真服务器。
 *
 * One MockWebServer port on 127.0.0.1 serves the JSON API under `/rt/app` and the WebSocket at
 * `/rt/app/ws` (wire rules: README, "Stand-in backend"). Answers are worked out from what the app sends
 * and from [users] / [accounts]; nothing is canned.
 */
class StandInBackend {
    data class User(
        val company: String, val username: String, val password: String, val name: String,
        val userId: String, val tenantId: String, val companyName: String,
    )

    /** An account of a tenant ([tenantId] as in [User]; t1 is the tenant of the tests and the start). Its
     *  unread is counted from its chats. */
    data class Account(
        val accountId: String, val sns: String, val name: String, val phone: String,
        var status: String = "online", var hostOnline: Boolean = true,
        val snsCaps: List<String>? = null, val avatarVersion: String = "", val tenantId: String = "t1",
    )

    /** One chat of an account; its last message and time come from [messages]. */
    class Chat(
        val accountId: String, val contactKey: String, var title: String,
        var isGroup: Boolean = false, var archived: Boolean = false, var pinned: Boolean = false,
        var pinRank: Int? = null, var unread: Int = 0, var muted: Boolean = false,
        var canCompose: Boolean? = null, var composeBlock: String? = null, var composeText: String? = null,
        var avatarVersion: String = "",
        /** Customer profile (ProfileRoutes) and the contact's UTC offset in minutes; null = none. */
        var profile: JSONObject? = null, var utcOffsetMinutes: Int? = null,
        /** The chat's target language for drafts (PUT /chat-translate-lang); "" = the user's default. */
        var translateLang: String = "",
    )

    val users = mutableListOf<User>()
    val accounts = mutableListOf<Account>()
    val chats = mutableListOf<Chat>()
    /** Message rows as the app reads them (msgKey, direction, text, at, ...), each with its
     *  accountId and contactKey, oldest first. */
    val messages = mutableListOf<JSONObject>()
    /** Stored media and files by "accountId|msgKey". */
    val files = ConcurrentHashMap<String, ByteArray>()
    /** Avatar pictures by "accountId|contactKey" (GET /rt/app/avatar). */
    val avatars = ConcurrentHashMap<String, ByteArray>()
    /** Quick-media library: items `{id (qi_/qv_/other), groupId, title, fileName, mime, durationSec}` and
     *  groups `{id, kind, name, isSystem}`; the files are in [files] under "qm|<id>". */
    val quickMedia = mutableListOf<JSONObject>()
    val quickMediaGroups = mutableListOf<JSONObject>()
    /** Shared tag definitions `{id, name, isSystem}` and tag ids by "accountId|contactKey". */
    val tagDefs = mutableListOf<JSONObject>()
    val tagAssign = ConcurrentHashMap<String, List<String>>()
    /** Quick replies (QuickRepliesRoutes): team replies `{id, group, title, body}` by tenantId, the userIds
     *  that may edit them, and each user's own `{groups:[{id, name}], replies:[{id, groupId, title, body}]}`. */
    val quickTeam = ConcurrentHashMap<String, MutableList<JSONObject>>()
    val quickTeamEditors: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val quickPersonal = ConcurrentHashMap<String, JSONObject>()

    /** Per-user settings the areas keep, by "userId|name". */
    val settings = ConcurrentHashMap<String, Any>()

    /** What `/rt/app/check-update` offers; the served APK carries [apkVersionCode]. */
    data class Release(val versionCode: Long, val versionName: String, val apkVersionCode: Long = versionCode)
    @Volatile var release = Release(2009300, "2.9.300")
    /** Push registrations (the /jpush/register body) by userId, push-ack items, and log-stream
     *  chunks (raw bytes) by "hostId|gen|byteFrom". */
    val pushRegs = ConcurrentHashMap<String, JSONObject>()
    val pushAcks = CopyOnWriteArrayList<JSONObject>()
    val logChunks = ConcurrentHashMap<String, ByteArray>()
    /** set_mute over HTTP: true pushes the task's result before the POST is answered (a fast relay). */
    @Volatile var muteResultFirst = false

    /** Handlers of the areas (the `*Routes.kt` files beside this one) by method and path. */
    private val routes = ConcurrentHashMap<Pair<String, String>, (Call) -> MockResponse>()
    fun route(method: String, path: String, handler: (Call) -> MockResponse) { routes[method to path] = handler }

    /** `task.submit` handlers by task type; `reply` sends on the socket that submitted it. */
    val tasks = ConcurrentHashMap<String, (data: JSONObject, reply: (String, JSONObject) -> Unit) -> Unit>()

    /** Hook for socket frames other than ping and task.submit; `reply` sends on that socket. */
    @Volatile
    var onFrame: ((type: String, data: JSONObject, reply: (String, JSONObject) -> Unit) -> Unit)? = null

    private val server = MockWebServer()
    private val random = SecureRandom()
    private val tokens = ConcurrentHashMap<String, User>()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    /** The token each socket logged in with (weak: closed sockets drop out by themselves). */
    private val socketTokens = java.util.Collections.synchronizedMap(java.util.WeakHashMap<WebSocket, String>())
    private val frames = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    private val seq = java.util.concurrent.atomic.AtomicLong(1000)
    private var baseUrl = ""

    val issuedTokens: Set<String> get() = tokens.keys.toSet()
    val socketsOpen: Int get() = sockets.size
    val received: List<Pair<String, JSONObject>> get() = frames.toList()

    /** Starts on a free port, points the app at it (scrm.baseUrl) and returns the base URL. */
    fun start(): String {
        installFiles()
        installUploads()
        installQuickReplies()
        installProfile()
        installAccounts()
        installMessages()
        installChats()
        installNotify()
        installMedia()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                serve(request)
            } catch (t: Throwable) {
                t.printStackTrace()
                json(500, fail("stand-in error: $t"))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Built by hand: server.url() may reverse-resolve 127.0.0.1 to "localhost".
        baseUrl = "http://127.0.0.1:${server.port}"
        System.setProperty("scrm.baseUrl", baseUrl)
        return baseUrl
    }

    fun shutdown() {
        for (ws in sockets) ws.close(1001, "server shutdown")
        sockets.clear()
        try {
            server.shutdown()
        } catch (e: IOException) {
            // MockWebServer gives up after a few seconds if a connection lingers; nothing to keep.
        }
        if (System.getProperty("scrm.baseUrl") == baseUrl) System.clearProperty("scrm.baseUrl")
    }

    /** Sends `{type, data}` to every open authenticated socket, except those of [exceptToken]. */
    fun push(type: String, data: JSONObject, exceptToken: String? = null) {
        val text = frame(type, data)
        for (ws in sockets) if (exceptToken == null || socketTokens[ws] != exceptToken) ws.send(text)
    }

    /** The token stops working for HTTP and new sockets; sockets already open stay up. */
    fun revoke(token: String) {
        tokens.remove(token)
    }

    // ---- routing ----

    /** One request as the handlers see it; [user] is null when the Bearer token is missing/unknown. */
    class Call(val req: RecordedRequest, val url: HttpUrl, val token: String, val user: User?) {
        val body: JSONObject by lazy {
            val text = req.body.clone().readUtf8()
            if (text.isBlank()) JSONObject() else JSONObject(text)
        }
        fun query(name: String): String = url.queryParameter(name) ?: ""
    }

    private fun serve(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: return json(400, fail("bad request"))
        val token = req.getHeader("Authorization")?.substringAfter("Bearer ", "")?.trim() ?: ""
        val c = Call(req, url, token, tokens[token])
        val key = (req.method ?: "") to url.encodedPath
        // No token needed; the socket checks its token after the upgrade (close 4401).
        when (key) {
            "POST" to "/rt/app/login" -> return login(c)
            "GET" to "/rt/app/check-update" -> routes[key]?.let { return it(c) }
            "GET" to "/rt/app/ws" -> return MockResponse().withWebSocketUpgrade(SocketListener(c.token))
        }
        if (c.user == null && url.encodedPath.startsWith("/rt/app/")) return unauthorized()
        routes[key]?.let { return it(c) }
        return when (key) {
            "GET" to "/rt/app/accounts" -> accounts()
            else -> json(404, fail("not found"))
        }
    }

    // ---- HTTP handlers ----

    private fun login(c: Call): MockResponse {
        val b = c.body
        val user = synchronized(users) { users.toList() }.firstOrNull {
            it.company == b.optString("company") && it.username == b.optString("username") &&
                it.password == b.optString("password")
        } ?: return json(200, fail("公司、账号或密码错误"))
        val token = issueToken(user)
        return json(200, JSONObject().put("ok", true).put("token", token)
            .put("user", JSONObject().put("name", user.name).put("username", user.username))
            .put("tenant", JSONObject().put("companyName", user.companyName)))
    }

    private fun accounts(): MockResponse {
        val list = JSONArray()
        for (a in synchronized(accounts) { accounts.toList() }) {
            val o = JSONObject().put("accountId", a.accountId).put("sns", a.sns).put("name", a.name)
                .put("phone", a.phone).put("avatarVersion", a.avatarVersion).put("status", a.status)
                .put("hostOnline", a.hostOnline).put("unread", unreadOf { it.accountId == a.accountId })
            // Without snsCaps the app falls back to the platform's default caps.
            a.snsCaps?.let { o.put("snsCaps", JSONArray(it)) }
            list.put(o)
        }
        return json(200, JSONObject().put("ok", true).put("accounts", list))
    }

    // ---- token ----

    /** JWT-shaped `header.payload.signature`, base64url without padding; the signature is random. */
    private fun issueToken(user: User): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val payload = JSONObject().put("userId", user.userId).put("tenantId", user.tenantId)
            .put("exp", Instant.now().epochSecond + 7 * 24 * 3600)
            .put("snsCaps", JSONArray(listOf("whatsapp", "telegram")))
        val sig = ByteArray(32).also { random.nextBytes(it) }
        val token = enc.encodeToString(header.toString().toByteArray()) + "." +
            enc.encodeToString(payload.toString().toByteArray()) + "." + enc.encodeToString(sig)
        tokens[token] = user
        return token
    }

    // ---- WebSocket ----

    private inner class SocketListener(private val token: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (tokens[token] == null) {
                webSocket.close(4401, AUTH_LOST)
                return
            }
            sockets.add(webSocket)
            socketTokens[webSocket] = token
            val hostOnline = synchronized(accounts) { accounts.any { it.hostOnline } }
            webSocket.send(frame("hello.ok", JSONObject().put("hostOnline", hostOnline)
                .put("serverTime", Instant.now().toString())))
            // Then the user's stored notify switches: login clears the phone's copies of the cloud settings.
            val prefix = (tokens[token]?.userId ?: return) + "|snsNotify."
            for ((k, v) in settings) if (k.startsWith(prefix)) {
                webSocket.send(frame("sns.notifyPref", JSONObject().put("sns", k.removePrefix(prefix)).put("enabled", v)))
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val o = try {
                JSONObject(text)
            } catch (e: Exception) {
                return // not a frame; ignored
            }
            val type = o.optString("type")
            val data = o.optJSONObject("data") ?: JSONObject()
            if (type == "ping") {
                webSocket.send(frame("pong", JSONObject()))
                return
            }
            frames.add(type to data)
            // A throwing hook must not kill the socket.
            try {
                val reply = { t: String, d: JSONObject -> webSocket.send(frame(t, d)); Unit }
                val task = if (type == "task.submit") tasks[data.optString("type")] else null
                if (task != null) task(data, reply) else onFrame?.invoke(type, data, reply)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(webSocket)
        }
    }

    // ---- shared state helpers ----

    fun chat(accountId: String, contactKey: String): Chat? =
        synchronized(chats) { chats.firstOrNull { it.accountId == accountId && it.contactKey == contactKey } }

    /** Messages of one chat, oldest first. */
    fun messagesOf(accountId: String, contactKey: String): List<JSONObject> = synchronized(messages) {
        messages.filter { it.optString("accountId") == accountId && it.optString("contactKey") == contactKey }
    }

    /** Stores a message row of a chat (msgKey and at filled in when missing) and returns it. */
    fun addMessage(accountId: String, contactKey: String, row: JSONObject): JSONObject {
        row.put("accountId", accountId).put("contactKey", contactKey)
        if (row.optString("msgKey").isEmpty()) row.put("msgKey", "m" + (seq.incrementAndGet()))
        if (row.optString("at").isEmpty()) row.put("at", Instant.now().toString())
        synchronized(messages) { messages += row }
        return row
    }

    /** The contact of a chat writes [text]: stored, the chat's unread goes up, and the app gets
     *  `message.inbound` (row fields plus what notifications read; a muted chat's does not ring) and
     *  the account's tenant gets `account.unread`. */
    fun contactWrites(accountId: String, contactKey: String, text: String): JSONObject {
        val chat = chat(accountId, contactKey) ?: error("no chat $accountId|$contactKey")
        val row = addMessage(accountId, contactKey, JSONObject().put("direction", "in").put("text", text).put("status", "read"))
        chat.unread++
        val account = synchronized(accounts) { accounts.firstOrNull { it.accountId == accountId } }
        // The notification's mute is for one contact, on an account whose platform can set it (without
        // snsCaps, the app's default caps: WhatsApp's have set_mute, other platforms' do not).
        val canMute = !chat.isGroup && (account?.snsCaps?.contains("set_mute") ?: (account?.sns == "whatsapp"))
        push("message.inbound", JSONObject(row.toString()).put("sns", account?.sns ?: "").put("isGroup", chat.isGroup)
            .put("canMute", canMute).put("ring", !chat.muted)
            .put("chatRef", JSONObject().put("contactKey", contactKey).put("contactTitle", chat.title)))
        tenantUnread(accountId)
        return row
    }

    /** Sends `account.unread` (the unread of its tenant's chats) to the tenant of [accountId]. */
    fun tenantUnread(accountId: String) {
        val tenant = synchronized(accounts) { accounts.firstOrNull { it.accountId == accountId } }?.tenantId ?: return
        val ofTenant = synchronized(accounts) { accounts.filter { it.tenantId == tenant }.map { it.accountId }.toSet() }
        pushToTenant(tenant, "account.unread", JSONObject().put("unreadTotal", unreadOf { it.accountId in ofTenant }))
    }

    /** Unread messages of the chats that [which] picks. */
    fun unreadOf(which: (Chat) -> Boolean): Int = synchronized(chats) { chats.filter(which).sumOf { it.unread } }

    /** Sends `{type, data}` to the open sockets of [tenantId]'s users. */
    fun pushToTenant(tenantId: String, type: String, data: JSONObject) {
        val text = frame(type, data)
        for (ws in sockets) if (socketTokens[ws]?.let { tokens[it] }?.tenantId == tenantId) ws.send(text)
    }

    // ---- helpers ----

    private fun frame(type: String, data: JSONObject) = JSONObject().put("type", type).put("data", data).toString()

    fun fail(message: String): JSONObject = JSONObject().put("ok", false).put("message", message)

    fun ok(): JSONObject = JSONObject().put("ok", true)

    private fun unauthorized() = json(401, fail(AUTH_LOST).put("code", "RT_APP_UNAUTHORIZED"))

    fun json(code: Int, body: JSONObject): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private companion object {
        const val AUTH_LOST = "登录已失效，请重新登录"
    }
}
