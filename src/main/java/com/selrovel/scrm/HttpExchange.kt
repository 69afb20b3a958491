/*
 * Builds OkHttp clients and runs asynchronous calls, reporting each one once as either a body or a
 * failure. A failure carries a flag for whether the response had already arrived. Each client's
 * interceptor calls dropStaleConnections before proceeding. That call evicts the client's idle
 * pooled connections if dropIdleConnections was called since the last eviction, or if over 30 s
 * have passed since the last stamp. lastUsedAt, dropAsked and dropDone are shared by every client
 * built here. A pending request is therefore handled by whichever client sends next, and only that
 * client's pool is evicted.
 */
package com.selrovel.scrm

import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 业务 HTTP 执行内核：
 *  1. 请求经 OkHttp enqueue 异步发送，每次调用回调一次；
 *  2. 失败区分是否已收到响应（afterHeaders），由调用方决定是否重放；
 *  3. 空闲连接驱除加时间闸门：最近 30s 内用过的连接不驱除，静默超过阈值后的首次请求驱除全部空闲连接。
 */
object HttpExchange {
    /** 最近一次使用（拿到非 Upgrade 请求的响应）或驱除连接的时间，驱除闸门据此判断连接是否陈旧。 */
    @Volatile internal var lastUsedAt = 0L
    private const val IDLE_TRUST_MS = 30_000L

    sealed class Outcome {
        /** 已拿到响应（status 2xx 等一切语义自判） */
        class Body(val status: Int, val text: String) : Outcome()
        /** 请求失败；afterHeaders 为 true 表示已收到响应、读取响应体时失败 */
        class Failed(val error: IOException, val afterHeaders: Boolean) : Outcome()
    }

    /**
     * Each call creates its own connection pool and dispatcher, so eviction affects only the pool
     * of the client that runs the interceptor.
     */
    fun newClient(): OkHttpClient {
        val pool = ConnectionPool()
        return OkHttpClient.Builder()
            // OkHttp 默认每域名 5 并发，超额请求会互相排队：单域名上限放开到总上限
            .dispatcher(Dispatcher().apply { maxRequestsPerHost = maxRequests })
            .connectionPool(pool)
            .addInterceptor(Interceptor { chain ->
                dropStaleConnections(pool)
                // lastUsedAt is set only after proceed returns a response, whatever its status. If
                // proceed throws, the stamp is skipped and the connection's idle clock keeps
                // running.
                val resp = chain.proceed(chain.request())
                // WebSocket Upgrade 握手不盖章
                if (chain.request().header("Upgrade") == null) lastUsedAt = System.currentTimeMillis()
                resp
            })
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS).build()
    }

    /**
     * onDone runs on OkHttp's callback thread, not the caller's.
     */
    fun send(client: OkHttpClient, request: Request, onDone: (Outcome) -> Unit) {
        client.newCall(request).enqueue(object : Callback {
            // onFailure means no usable response was received, so afterHeaders is false.
            override fun onFailure(call: Call, e: IOException) = onDone(Outcome.Failed(e, false))
            override fun onResponse(call: Call, response: Response) {
                val res: Outcome = try {
                    // use closes the response even when reading fails. A missing body becomes an
                    // empty string. An IOException while reading the body is reported with
                    // afterHeaders true.
                    response.use { Outcome.Body(it.code, it.body?.string() ?: "") }
                } catch (e: IOException) {
                    Outcome.Failed(e, true)
                }
                onDone(res)
            }
        })
    }

    // dropIdleConnections() 只登记一次驱除请求，由下一次请求的拦截器执行 evictAll；
    // 静默超过 IDLE_TRUST_MS 后的首次请求同样先驱除空闲连接。
    private val dropAsked = AtomicInteger()
    /**
     * dropDone records the dropAsked value at the last eviction. Several dropIdleConnections calls
     * between requests collapse into one evictAll.
     */
    @Volatile private var dropDone = 0
    private val dropLock = Any()
    /**
     * This only records the request. The eviction happens inside the next request's interceptor,
     * not here.
     */
    fun dropIdleConnections() { dropAsked.incrementAndGet() }
    private fun dropStaleConnections(pool: ConnectionPool) {
        // 快路径：无待处理的驱除请求且连接仍在信任期内，免锁返回
        val a = dropAsked.get()
        // This check runs without the lock. A stale read can at worst send the caller into the
        // locked recheck below.
        if (a == dropDone && System.currentTimeMillis() - lastUsedAt <= IDLE_TRUST_MS) return
        // 加锁后复查，并发请求只驱除一次
        synchronized(dropLock) {
            val ask = dropAsked.get(); val now = System.currentTimeMillis()
            // Setting dropDone to the value read under the lock merges all earlier requests. For
            // example, if two calls take dropAsked from 3 to 5 while dropDone is 3, one evictAll
            // sets dropDone to 5. Resetting lastUsedAt starts a new 30 s trust window.
            if (ask != dropDone || now - lastUsedAt > IDLE_TRUST_MS) { pool.evictAll(); dropDone = ask; lastUsedAt = now }
        }
    }
}
