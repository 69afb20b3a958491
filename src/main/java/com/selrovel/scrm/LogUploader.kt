/*
 * Uploads the app's local log file to the server in gzip-compressed, Base64-encoded chunks,
 * resuming each round from a cursor kept in shared preferences. start schedules flush on one
 * background thread; flush settles the cursor (account switch, missing generation, or rotation
 * found by size or tail fingerprint) and hands byte ranges to pump. pump reads, compresses and
 * posts one chunk at a time through post, which turns each HTTP reply into a Result. pump uses
 * that Result to advance the cursor, halve the chunk, set an auth backoff or end the round. The
 * cursor is the triple of generation, offset and tail hash, which save always writes together.
 */
package com.selrovel.scrm

import android.content.Context
import android.util.Base64
import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

/**
 * 黑匣子上传器:
 * 把本地运行日志分块 gzip 后上传 /rt/app/log-stream,本类静默运行。
 *  - 启动 40 秒后首轮,之后每 3 分钟一轮,按游标续传新增字节,单块≤512KB
 *  - 服务器返回 throttled → 本轮不传、下轮再来
 *  - 401/403 鉴权被拒 → 退避 3 分钟,连续 3 次起退避 30 分钟
 *  - 网络异常 → 本轮收工,下轮重试
 *  - 其他失败 → 砍半块重试,最低 32KB;仍失败则跳过该段
 *  - 换账号:游标跳到当前文件末尾并换新世代号
 *  - 日志轮转:先把旧文件剩余部分传完,再对新文件从 0 起传
 * hostId = "android-" + 本机 uuid,本机唯一。
 */
object LogUploader {
  private const val PATH = "/rt/app/log-stream"
  private const val CHUNK_START = 512 * 1024
  private const val CHUNK_MIN = 32 * 1024
  private const val INTERVAL_MS = 3 * 60_000L
  private const val FIRST_DELAY_MS = 40_000L // 启动后 40 秒
  private const val TAIL_SAMPLE = 256

  // 本地游标键
  private const val KEY_GEN = "bb.gen"
  private const val KEY_OFFSET = "bb.offset"
  private const val KEY_TAIL = "bb.tailHash"
  private const val KEY_OWNER = "bb.owner"
  private const val KEY_HOST_ID = "bb.hostId"

  /**
   * Every round runs on this single thread, so two rounds never touch the cursor or the backoff
   * fields at once. The thread is a daemon, so it does not keep the process alive.
   */
  private val io = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "blackbox-up").apply { isDaemon = true } }
  private val http = OkHttpClient.Builder()
    .connectTimeout(12, TimeUnit.SECONDS)
    .writeTimeout(60, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .build()

  @Volatile private var started = false
  /**
   * DUPLICATE advances the cursor exactly like OK. NET_FAIL comes only from an exception inside
   * post.
   */
  private enum class Result { OK, DUPLICATE, THROTTLED, FAIL, NET_FAIL, AUTH_FAIL }

  // 鉴权退避:只对 401/403 生效
  private var authFailStreak = 0     // 连续鉴权拒绝次数
  /**
   * Both backoff fields live only in memory, so a process restart clears any backoff.
   */
  private var backoffUntilMs = 0L    // 退避到何时(ms);0=不退避

  /** App 启动后常驻调用一次。40 秒后起跑、每 3 分钟循环。 */
  @Synchronized
  fun start(context: Context) {
    // Checked under @Synchronized, so repeated calls schedule only one repeating task.
    if (started) return
    started = true
    val app = context.applicationContext
    // With a fixed delay, the next round starts 3 minutes after the previous one finishes, so a
    // slow upload never overlaps the next round.
    io.scheduleWithFixedDelay({
      // Catching Throwable keeps the schedule alive, because an exception escaping a
      // scheduleWithFixedDelay task cancels all of its later runs.
      try { flush(app) } catch (e: Throwable) { Log.w("blackbox", "上传轮出错: ${e.message}") }
    }, FIRST_DELAY_MS, INTERVAL_MS, TimeUnit.MILLISECONDS)
  }

  /** 本机稳定标识:"android-" + 安装期 uuid。 */
  fun hostId(context: Context): String {
    val sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    var id = sp.getString(KEY_HOST_ID, "") ?: ""
    // The id is generated once, then reused for every later chunk and round.
    if (id.isEmpty()) {
      id = "android-" + UUID.randomUUID().toString()
      sp.edit().putString(KEY_HOST_ID, id).apply()
    }
    return id
  }

  /** 核心一轮:鉴权退避检查 → 换账号重设游标 → 轮转检测(先传旧文件) → 传当前文件新增部分。 */
  private fun flush(context: Context) {
    val token = Session.token(context)
    // Without a token, the round ends before any cursor is read or changed.
    if (token.isEmpty()) return // 未登录,不传
    // 鉴权被拒退避中:退避期内整轮跳过,到点自动重试
    if (System.currentTimeMillis() < backoffUntilMs) return
    val sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    val liveFile = BlackBox.file(context)
    val archive = BlackBox.oldFile(context)
    val owner = Session.userIdOf(token)

    // 换账号:游标跳到当前文件末尾并换新世代号
    val curOwner = sp.getString(KEY_OWNER, "") ?: ""
    // This branch also runs on the very first login, when curOwner is still empty, so log bytes
    // written before any owner was recorded are not uploaded.
    if (owner.isNotEmpty() && owner != curOwner) {
      val totalLive = if (liveFile.exists()) liveFile.length() else 0L
      if (curOwner.isNotEmpty()) {
        Log.i("blackbox", "换账号,偏移跳到文件末尾 $totalLive + 换新世代号")
      }
      sp.edit().putString(KEY_OWNER, owner).apply()
      // Jumping to the current end under a fresh generation means bytes written under the previous
      // account are never sent under the new one.
      save(sp, newGen(), totalLive, tailOf(liveFile, totalLive))
    }

    // 当前游标(上次传到的位点)
    var gen = sp.getString(KEY_GEN, "") ?: ""
    var offset = sp.getLong(KEY_OFFSET, 0L)
    var tail = sp.getString(KEY_TAIL, "") ?: ""

    if (gen.isEmpty()) {
      // 尚无世代号:新建世代,游标置 0,从首块开始传
      gen = newGen()
      save(sp, gen, 0L, "")
      offset = 0L
      tail = ""
    }

    // ── 轮转检测:当前文件比游标小或尾指纹对不上 → 已轮转 ──
    val currentSize = if (liveFile.exists()) liveFile.length() else 0L
    // A zero offset never counts as rotated. Example: with the cursor at 10000, a 4000-byte live
    // file is rotated, and so is a file of the same size whose hash of bytes 9744 to 9999 differs
    // from the stored tail.
    val rotated = offset > 0 && (currentSize < offset || tailOf(liveFile, offset) != tail)
    if (rotated) {
      // 先把旧世代残余(archive)传完,再开新世代从 0 起
      if (archive.exists() && archive.length() > offset) {
        // If pump stops early, the saved cursor keeps the archive's tail, which will not match the
        // live file next round, so the next round resumes the archive.
        if (!pump(context, token, archive, offset, gen, sp, carryTail = true)) return
      }
      gen = newGen()
      save(sp, gen, 0L, "")
    }

    // ── 传当前 live 文件的新增字节 ──
    if (!liveFile.exists()) return
    // Reread from prefs rather than using offset, because the rotation branch saved 0 without
    // updating that local variable.
    val startOffset = sp.getLong(KEY_OFFSET, 0L)
    pump(context, token, liveFile, startOffset, gen, sp, carryTail = true)
  }

  /**
   * 把 [file] 从 [from] 起的新增字节一块块传到服务器,游标跟着前进。
   * 返回 false=本轮应立即收工(限额/鉴权/网络);true=正常结束(传完或已是末尾)。
   */
  private fun pump(
    context: Context,
    token: String,
    file: File,
    from: Long,
    gen: String,
    sp: android.content.SharedPreferences,
    carryTail: Boolean,
  ): Boolean {
    var pos = from
    var chunkBytes = CHUNK_START
    var consecSkip = 0 // 连续跳过的坏段数,≥3 本轮收工
    while (true) {
      val total = file.length()
      if (pos >= total) return true // 已传到末尾
      // Example: with 600000 bytes left the chunk is 524288; with 100000 left it is 100000.
      val want = minOf(chunkBytes.toLong(), total - pos).toInt()
      // A read failure ends the round and leaves the cursor unmoved.
      val raw = read(file, pos, want) ?: return false
      val gz = gzip(raw)
      val body = JSONObject()
        .put("hostId", hostId(context))
        .put("gen", gen)
        .put("appVersion", "2.9.198")
        .put("platform", "android")
        .put("byteFrom", pos)
        .put("byteTo", pos + raw.size)
        .put("rawBytes", raw.size)
        .put("chunkBase64", Base64.encodeToString(gz, Base64.NO_WRAP))
      when (post(token, body)) {
        Result.OK, Result.DUPLICATE -> {
          pos += raw.size
          // The cursor is saved after each accepted chunk, so a crash re-sends at most the chunk
          // that was not yet acknowledged.
          if (carryTail) save(sp, gen, pos, tailOf(file, pos))
          authFailStreak = 0 // 传上了,清零退避
          chunkBytes = CHUNK_START
          consecSkip = 0
        }
        Result.THROTTLED -> {
          // 额度用完:游标停在此处,下轮继续
          Log.i("blackbox", "本小时配额已用完,下轮再传")
          return false
        }
        Result.AUTH_FAIL -> {
          // 401/403 鉴权被拒:退避 3 分钟,连续 3 次起退避 30 分钟。游标停在此处。
          authFailStreak++
          val backoff = if (authFailStreak >= 3) 30 * 60_000L else INTERVAL_MS
          // The first and second rejections back off 3 minutes and the third in a row backs off
          // 30. Any accepted chunk resets the streak.
          backoffUntilMs = System.currentTimeMillis() + backoff
          Log.i("blackbox", "鉴权被拒,退避 ${backoff / 1000}s,第 $authFailStreak 次")
          return false
        }
        Result.NET_FAIL -> {
          // 网络异常:本轮收工,游标不动,下轮重试
          Log.i("blackbox", "网络不通,本轮收工等下轮")
          return false
        }
        Result.FAIL -> {
          // 失败:砍半块重试;块已砍到最小仍失败 → 跳过该段(游标前进+打点)。
          if (chunkBytes > CHUNK_MIN) {
            // From 512KB the chunk shrinks to 256, 128, 64 and then 32KB, and continue re-reads
            // from the same pos each time, so a range is tried five times in all before it is
            // skipped.
            chunkBytes = maxOf(CHUNK_MIN, chunkBytes / 2)
            continue
          }
          // The skipped range is never sent; the cursor moves past it.
          pos += raw.size
          if (carryTail) save(sp, gen, pos, tailOf(file, pos))
          consecSkip++
          BlackBox.log("log.upload.skip", "bytes=${raw.size} offset=$pos")
          // 连续跳过 3 段 → 本轮收工,剩余日志留到下一轮续传
          if (consecSkip >= 3) {
            Log.w("blackbox", "连续跳 3 段,判为断网,本轮收工")
            return false
          }
          // 坏块已跳过,继续传下一块(游标已前进)
          chunkBytes = CHUNK_START
        }
      }
    }
  }

  private fun post(token: String, body: JSONObject): Result {
    return try {
      val req = Request.Builder()
        .url(ApiClient.BASE_URL + PATH)
        .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        .header("Authorization", "Bearer $token")
        .build()
      http.newCall(req).execute().use { resp ->
        val text = resp.body?.string() ?: ""
        when {
          // 鉴权被拒:单独报 AUTH_FAIL,交 pump 退避,不当普通 FAIL 砍块重试
          resp.code == 401 || resp.code == 403 -> {
            Log.w("blackbox", "鉴权被拒 HTTP ${resp.code},退避等下轮")
            Result.AUTH_FAIL
          }
          !resp.isSuccessful -> {
            Log.w("blackbox", "上传失败 HTTP ${resp.code} ${text.take(120)}")
            Result.FAIL
          }
          else -> {
            // A body that is not JSON becomes FAIL, so pump halves the chunk instead of stopping
            // the round.
            val j = try { JSONObject(text) } catch (_: Throwable) { null }
            when {
              // ok is checked first, so throttled or duplicate count only in a reply that also has
              // ok set to true.
              j == null || !j.optBoolean("ok") -> Result.FAIL
              j.optBoolean("throttled") -> Result.THROTTLED
              j.optBoolean("duplicate") -> Result.DUPLICATE
              else -> Result.OK
            }
          }
        }
      }
    } catch (e: Throwable) {
      Log.w("blackbox", "上传异常: ${e.message}")
      // Any Throwable raised while building, executing or reading the call ends up here, not only
      // connection errors.
      Result.NET_FAIL // 网络异常 — 本轮收工,下轮重试
    }
  }

  private fun read(file: File, offset: Long, len: Int): ByteArray? =
    try {
      RandomAccessFile(file, "r").use { r ->
        r.seek(offset)
        val buf = ByteArray(len)
        // readFully throws when fewer than len bytes remain, and read then returns null.
        r.readFully(buf)
        buf
      }
    } catch (e: Throwable) {
      Log.w("blackbox", "读日志失败: ${e.message}")
      null
    }

  private fun gzip(raw: ByteArray): ByteArray {
    val bos = ByteArrayOutputStream()
    // use closes the gzip stream, which writes its trailer before the bytes are copied out.
    GZIPOutputStream(bos).use { it.write(raw) }
    return bos.toByteArray()
  }

  /** [offset] 前最后 [TAIL_SAMPLE] 字节的 FNV-1a 指纹,用于检测日志文件是否已轮转。 */
  private fun tailOf(file: File, offset: Long): String {
    // Returns an empty string at offset 0 or when the read fails. An empty result differs from any
    // stored hash, so rotation is detected. Example: offset 100 hashes bytes 0 to 99.
    if (offset <= 0) return ""
    val start = maxOf(0L, offset - TAIL_SAMPLE)
    val buf = read(file, start, (offset - start).toInt()) ?: return ""
    var h = 0x811c9dc5L
    // The mask keeps h within unsigned 32-bit range inside the Long.
    for (b in buf) { h = h xor (b.toLong() and 0xff); h = (h * 16777619L) and 0xffffffffL }
    return h.toString(16)
  }

  /**
   * Base-36 of the current millisecond, so two generations made in the same millisecond would be
   * equal.
   */
  private fun newGen(): String = System.currentTimeMillis().toString(36)

  private fun save(sp: android.content.SharedPreferences, gen: String, offset: Long, tail: String) {
    // One apply writes all three keys, so the generation, offset and tail are never saved out of
    // step.
    sp.edit().putString(KEY_GEN, gen).putLong(KEY_OFFSET, offset).putString(KEY_TAIL, tail).apply()
  }
}
