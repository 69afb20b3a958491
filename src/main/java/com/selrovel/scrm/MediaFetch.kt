/*
 * Fetches a message's remote video, HD image or document into a per-owner cache file, with one job
 * per kind, owner, account and message that every caller shares. A job first asks the server to
 * prepare the media. Unless the answer is ready or failed, it polls the status on the main looper
 * every POLL_MS. It then downloads on a background thread into a ".part" file, resuming with Range
 * requests, and renames that file into place. Each Update goes to the watchers through publish.
 * finish runs once per job: it removes the job from jobs and sends the last update. Token checks
 * at each step cancel the job once the session token is empty or belongs to another cache owner.
 */
package com.selrovel.scrm

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Request

/**
 * 远程媒体（视频 / 高清图 / 文件）拉取。
 */
object MediaFetch {

    /** 等待进展的最长时间：轮询时排队位次和已收字节都不动、或下载时收不到新字节，超过即放弃。 */
    private const val STALL_MS = 200_000L
    /**
     * Interval between status polls, and the pause between download rounds that end in RETRY.
     */
    private const val POLL_MS = 2000L

    enum class Kind { VIDEO, IMAGE_HD, DOCUMENT }

    /** [Failed.cancelled] 表示不必报错给用户。 */
    sealed class Update {
        class Queued(val position: Int) : Update()
        object Fetching : Update()
        class FetchingBytes(val received: Long, val total: Long) : Update()
        object Loading : Update()
        class LoadingPct(val pct: Int) : Update()
        class Ready(val file: File, val fileName: String) : Update()
        class Failed(val message: String?, val cancelled: Boolean = false) : Update()
    }

    /**
     * Repo callbacks and download results are posted here, so done, deadline and the publish calls
     * they trigger run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A cached pool starts a thread per concurrent download; daemon threads keep pending downloads
     * from holding the process open.
     */
    private val downloads: ExecutorService = Executors.newCachedThreadPool {
        Thread(it, "media-fetch").apply { isDaemon = true }
    }
    /**
     * Keyed "$kind|$owner|$acc|$msgKey"; an entry lives from its creation in watch until finish
     * removes it.
     */
    private val jobs = ConcurrentHashMap<String, Job>()

    /**
     * 订阅一条媒体的拉取进度。同一条媒体只跑一轮拉取，后来的调用方挂到同一轮上。
     * 返回退订函数。
     */
    fun watch(
        context: Context,
        kind: Kind,
        acc: String,
        msgKey: String,
        contactKey: String,
        contactTitle: String,
        fileName: String = "",
        watcher: (Update) -> Unit,
    ): () -> Unit {
        val app = context.applicationContext
        // The owner scopes both the cache file and the job key, so different accounts never share
        // a file or a job.
        val owner = Session.cacheOwner(app)
        // 拿不到缓存归属：按取消处理，不建任务。
        if (owner.isEmpty()) {
            watcher(Update.Failed(null, cancelled = true))
            return {}
        }
        val file = when (kind) {
            Kind.VIDEO -> MediaLoader.cacheFile(app, "video", owner, "$acc|$msgKey")
            Kind.IMAGE_HD -> MediaLoader.cacheFile(app, "media", owner, "$acc|$msgKey|hd")
            Kind.DOCUMENT -> MediaLoader.cacheFile(app, "doc", owner, "$acc|$msgKey")
        }
        // 命中缓存即刷新 mtime。
        if (file.exists() && file.length() > 0) {
            file.setLastModified(System.currentTimeMillis())
            watcher(Update.Ready(file, fileName))
            return {}
        }
        // Must match the key format rebuilt in forget.
        val key = "$kind|$owner|$acc|$msgKey"
        val job = jobs[key] ?: Job(
            app, kind, key, owner, acc, msgKey, contactKey, contactTitle, file, fileName,
        ).also { jobs[key] = it; it.start() }
        // A new watcher gets the job's latest state at once, e.g. Queued(3), instead of waiting
        // for the next poll; unsubscribing leaves the job running even with no watchers.
        job.watchers.add(watcher); watcher(job.last)
        return { job.watchers.remove(watcher) }
    }

    /** 取消这条消息各类媒体的拉取。 */
    fun forget(owner: String, acc: String, msgKey: String) {
        // Only kinds with a live job are touched; cancel posts finish, so their watchers receive a
        // cancelled Failed.
        for (kind in Kind.values()) jobs["$kind|$owner|$acc|$msgKey"]?.cancel()
    }

    /**
     * Outcome of one download round: DONE file in place, RETRY try again after POLL_MS, GONE media
     * no longer on the server, GIVE_UP stop.
     */
    private enum class Round { DONE, RETRY, GONE, GIVE_UP }

    private class Job(
        val app: Context, val kind: Kind, val key: String, val owner: String,
        val acc: String, val msgKey: String, val contactKey: String, val contactTitle: String, val file: File, var fileName: String,
    ) {
        @Volatile private var canceled = false
        /**
         * Last token that passed the owner check, so cacheOwnerOf runs only when the token
         * changes.
         */
        @Volatile private var checkedToken = ""
        val watchers = ArrayList<(Update) -> Unit>()
        var last: Update = Update.Fetching
        private var done = false
        /**
         * Polling deadline, pushed forward whenever the queue moves or new bytes are reported.
         */
        private var deadline = now() + STALL_MS
        private var downloading = false
        /**
         * Starts at Int.MAX_VALUE so the first non-negative queue position counts as progress.
         */
        private var lastQueuePos = Int.MAX_VALUE
        private var lastReceived = -1L
        private var refetched = false
        /**
         * Written by the download thread for the stall check in download.
         */
        @Volatile private var lastBytesAt = 0L

        /**
         * 返回本次请求该带的 token。token 为空，或已换成不属于 [owner] 的账号时，取消本任务并返回 null。
         */
        private fun tokenNow(): String? {
            if (canceled) return null
            val token = Session.token(app)
            // The same token as before skips the owner lookup; a new token with the same owner is
            // accepted and remembered in checkedToken.
            if (token.isEmpty() || (token != checkedToken && Session.cacheOwnerOf(token) != owner)) {
                canceled = true
                return null
            }
            checkedToken = token
            return token
        }

        fun cancel() {
            // Set at once so tokenNow returns null and the download thread stops at its next
            // buffer.
            canceled = true
            main.post { finish(Update.Failed(null, cancelled = true)) }
        }

        private fun publish(u: Update) {
            last = u
            // Iterates a copy so a watcher may unsubscribe while being notified.
            watchers.toList().forEach { it(u) }
        }

        private fun finish(u: Update) {
            // Only the first finish is delivered; later callbacks and polls see done and return.
            if (done) return; done = true
            jobs.remove(key)
            // User cancellations are not logged; the log keeps 8 characters of acc and 60 of the
            // message.
            if (u is Update.Failed && !canceled) BlackBox.log("media.fetch-fail", "kind=$kind acc=${acc.take(8)} msg=${u.message.orEmpty().take(60)}")
            publish(u); watchers.clear()
        }

        /**
         * HD images time out with a null message.
         */
        private fun timeoutText(): String? = when (kind) {
            Kind.VIDEO -> app.getString(R.string.video_timeout)
            Kind.IMAGE_HD -> null
            Kind.DOCUMENT -> "\u7535\u8111\u7aef\u4e00\u76f4\u6ca1\u6709\u54cd\u5e94\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"
        }

        // 按媒体类型分派到对应的接口。
        private fun ask(token: String, done: (String, String?, String) -> Unit) {
            // Only DOCUMENT reports a file name; the other kinds pass "".
            when (kind) {
                Kind.VIDEO -> VideoRepo.request(token, acc, msgKey, contactKey, contactTitle) { s, r -> done(s, r, "") }
                Kind.IMAGE_HD -> ImageHdRepo.request(token, acc, msgKey, contactKey, contactTitle) { s, r -> done(s, r, "") }
                Kind.DOCUMENT -> DocumentRepo.request(token, acc, msgKey, contactKey, contactTitle) { s, r, name -> done(s, r, name) }
            }
        }

        /**
         * Callback arguments: status, reason, queue position, bytes received, total bytes, file
         * name.
         */
        private fun check(token: String, done: (String, String?, Int, Long, Long, String) -> Unit) {
            when (kind) {
                Kind.VIDEO -> VideoRepo.status(token, acc, msgKey) { s, r, q, got, total -> done(s, r, q, got, total, "") }
                Kind.IMAGE_HD -> ImageHdRepo.status(token, acc, msgKey) { s, r, q, got, total -> done(s, r, q, got, total, "") }
                Kind.DOCUMENT -> DocumentRepo.status(token, acc, msgKey) { s, r, q, name, got, total -> done(s, r, q, got, total, name) }
            }
        }

        private fun url(): String = when (kind) {
            Kind.VIDEO -> VideoRepo.streamUrl(acc, msgKey)
            Kind.IMAGE_HD -> ImageHdRepo.hdUrl(acc, msgKey)
            Kind.DOCUMENT -> DocumentRepo.fileUrl(acc, msgKey)
        }

        fun start() {
            val token = tokenNow()
            if (token == null) { finish(Update.Failed(null, cancelled = true)); return }
            // "failed" ends with the server's reason, "ready" downloads right away, and any other
            // status starts polling after POLL_MS.
            ask(token) { s, r, name ->
                main.post {
                    if (done) return@post
                    if (name.isNotEmpty()) fileName = name
                    when (s) {
                        "failed" -> finish(Update.Failed(r))
                        "ready" -> startDownload()
                        else -> main.postDelayed({ poll() }, POLL_MS)
                    }
                }
            }
        }

        private fun poll() {
            if (done) return
            val token = tokenNow()
            if (token == null) { finish(Update.Failed(null, cancelled = true)); return }
            check(token) { s, r, q, got, total, name ->
                main.post {
                    if (done) return@post
                    if (name.isNotEmpty()) fileName = name
                    when (s) {
                        "ready" -> { startDownload(); return@post }
                        "failed" -> { finish(Update.Failed(r)); return@post }
                        "expired", "none" -> { gone(r); return@post }
                    }
                    // 排队位次前移或收到新字节都算有进展，顺延截止时间。
                    if (q in 0 until lastQueuePos) { lastQueuePos = q; deadline = now() + STALL_MS }
                    // A negative got is ignored, so it neither extends the deadline nor reports
                    // bytes.
                    if (got >= 0 && got != lastReceived) { lastReceived = got; deadline = now() + STALL_MS }
                    // A queue position wins over byte progress: q=0, got=500, total=2000 publishes
                    // FetchingBytes(500, 2000).
                    if (q > 0) publish(Update.Queued(q))
                    else if (got >= 0 && total > 0) publish(Update.FetchingBytes(got, total))
                    // With STALL_MS 200000 and POLL_MS 2000, about 100 polls without progress end
                    // the job.
                    if (now() > deadline) { finish(Update.Failed(timeoutText())); return@post }
                    main.postDelayed({ poll() }, POLL_MS)
                }
            }
        }

        private fun gone(reason: String?) {
            when (kind) {
                // 视频只重新请求一次，再失效就报错
                Kind.VIDEO -> {
                    if (refetched) finish(Update.Failed(reason))
                    else { refetched = true; downloading = false; deadline = now() + STALL_MS
                        lastQueuePos = Int.MAX_VALUE; lastReceived = -1L
                        publish(Update.Fetching); start() }
                }
                Kind.IMAGE_HD -> finish(Update.Failed(null, cancelled = true))
                // 文件不自动重新请求，由用户重新点击下载
                Kind.DOCUMENT -> finish(Update.Failed("文件已过期，请重新点击下载"))
            }
        }

        private fun startDownload() {
            // Keeps a second "ready" from starting a parallel download into the same part file.
            if (downloading) return
            downloading = true
            publish(Update.Loading)
            downloads.execute {
                // The part file sits next to the cache file and survives between rounds, so a
                // retry resumes from its length.
                val tmp = File(file.absolutePath + ".part")
                val r = download(tmp)
                // A part file is kept after failure unless the job was cancelled, so a later job
                // can resume it.
                if (r != Round.DONE && canceled) tmp.delete()
                main.post {
                    when (r) {
                        Round.DONE -> finish(Update.Ready(file, fileName))
                        Round.GONE -> gone(null)
                        else -> finish(Update.Failed(null, cancelled = canceled))
                    }
                }
            }
        }

        private fun download(tmp: File): Round {
            lastBytesAt = now()
            while (true) {
                // token 失效即放弃，不再续写 tmp。
                val token = tokenNow() ?: return Round.GIVE_UP
                val r = try { round(tmp, token) }
                    catch (e: IOException) { Round.RETRY }
                if (r != Round.RETRY) return r
                // The stall is measured from the last byte written, so a slow but steady download
                // keeps retrying.
                if (now() - lastBytesAt > STALL_MS) return Round.GIVE_UP
                try { Thread.sleep(POLL_MS) } catch (e: InterruptedException) { return Round.GIVE_UP }
            }
        }

        private fun round(tmp: File, token: String): Round {
            var existing = tmp.length()
            val req = Request.Builder().url(url()).header("Authorization", "Bearer $token")
            // With 1000 bytes already on disk this asks for "bytes=1000-".
            if (existing > 0) req.header("Range", "bytes=$existing-")
            // Documents use a client with a 600-second read timeout.
            val http = if (kind == Kind.DOCUMENT) documentHttp else ApiClient.http
            http.newCall(req.build()).execute().use { resp ->
                when (resp.code) {
                    // 416 means the requested range is unsatisfiable; deleting the part makes the
                    // next round start from zero.
                    416 -> { tmp.delete(); return Round.RETRY }
                    404, 410 -> { tmp.delete(); return Round.GONE }
                    // Authorization failures stop without retrying.
                    401, 403 -> return Round.GIVE_UP
                    200, 206 -> {}
                    else -> return Round.RETRY
                }
                val body = resp.body ?: return Round.RETRY
                val partial = resp.code == 206
                var total = body.contentLength()
                if (partial) {
                    val m = CONTENT_RANGE.find(resp.header("Content-Range").orEmpty())
                    // The range start must equal the local length: "bytes 1000-4999/5000" with
                    // 1000 bytes on disk gives total 5000; any mismatch drops the part and
                    // retries.
                    if (m == null || m.groupValues[1].toLong() != existing) { tmp.delete(); return Round.RETRY }
                    total = m.groupValues[2].toLong()
                } else existing = 0
                var received = existing
                var lastPct = -1
                body.byteStream().use { input ->
                    FileOutputStream(tmp, partial).use { out ->
                        val buf = ByteArray(65536); var n: Int
                        while (input.read(buf).also { n = it } >= 0) {
                            // The token is checked per 64 KB buffer, so a logout stops writing
                            // mid-stream.
                            if (tokenNow() == null) return Round.GIVE_UP
                            out.write(buf, 0, n); received += n
                            lastBytesAt = now()
                            if (total > 0) {
                                // 2500 of 5000 bytes gives 50; posting only on change limits
                                // progress posts to about one per percent.
                                val pct = (received * 100 / total).toInt()
                                if (pct != lastPct) { lastPct = pct; main.post { if (!done) publish(Update.LoadingPct(pct)) } }
                            }
                        }
                    }
                }
                // A short body returns RETRY, and the next round resumes from the part file's
                // length.
                if (received <= 0 || (total > 0 && received != total)) return Round.RETRY
                if (!tmp.renameTo(file)) return Round.GIVE_UP
                // A cancellation that lands after the rename still removes the finished file.
                if (canceled) { file.delete(); return Round.GIVE_UP }
                return Round.DONE
            }
        }
    }

    /**
     * Group 1 is the range start and group 2 the full size.
     */
    private val CONTENT_RANGE = Regex("""bytes (\d+)-\d+/(\d+)""")

    /**
     * Uptime is monotonic and unaffected by wall-clock changes, so deadlines cannot jump.
     */
    private fun now(): Long = SystemClock.uptimeMillis()

    /**
     * newBuilder keeps ApiClient.http's connection pool and changes only the read timeout.
     */
    private val documentHttp by lazy {
        ApiClient.http.newBuilder().readTimeout(600, TimeUnit.SECONDS).build()
    }
}
