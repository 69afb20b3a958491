/*
 * Loads message images into an ImageView. A hit in the memory LRU is shown at once. Otherwise a
 * shared background executor reads a per-owner disk file, or fetches it with a bearer token, then
 * decodes it with power-of-two downsampling and posts the result to the main thread. The view's
 * tag holds the accountId|msgKey key, so a late result for a rebound view is dropped. Keys that
 * produce no bitmap go into a concurrent failed set, which takeFailed drains per account, while
 * evict clears memory and every on-disk copy.
 */
package com.selrovel.scrm

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import okhttp3.Request
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap

/**
 * 加载消息里的图片。
 * - 带上访问令牌调 app/media 取文件本体。
 * - 按 accountId+msgKey 做内存 + 磁盘缓存。
 */
object MediaLoader {

    /**
     * Holds 32 bitmaps, counted by entry rather than byte size because sizeOf is not overridden;
     * keys are accountId|msgKey.
     */
    private val memory = LruCache<String, Bitmap>(32)
    private val mainHandler = Handler(Looper.getMainLooper())   // 复用，不每次 load 都 new
    // 加载未拿到图的 key（accountId|msgKey），由 takeFailed 按账号取走
    private val failed: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** 全局资源失败回调：(accountId,msgKey,httpCode)，httpCode=-1 表示异常，0 表示空响应 */
    @Volatile var onLoadFailed: ((accountId: String, msgKey: String, code: Int) -> Unit)? = null

    /** 把气泡图尺寸压到小图水平：max 宽 200dp、高 260dp（竖长超高时等比缩进高），最小 120dp×90dp，CENTER_CROP 铺满 */
    fun applyBubbleSize(view: ImageView, bmpW: Int, bmpH: Int) {
        if (bmpW <= 0 || bmpH <= 0) return
        val density = view.resources.displayMetrics.density
        val maxW = 200f * density
        val maxH = 260f * density
        var w = maxW
        // Example at density 1 with a 400x1000 bitmap: h=500 exceeds 260, so h=260 and w=104, then
        // the 120 minimum gives 120x260, and CENTER_CROP trims the overflow.
        var h = maxW * bmpH / bmpW
        if (h > maxH) { h = maxH; w = maxH * bmpW / bmpH }
        if (w < 120f * density) w = 120f * density
        if (h < 90f * density) h = 90f * density
        view.layoutParams = view.layoutParams.apply { width = w.toInt(); height = h.toInt() }
        view.scaleType = ImageView.ScaleType.CENTER_CROP
    }

    /** 媒体接口 URL */
    fun thumbUrl(accountId: String, msgKey: String): String =
        ApiClient.BASE_URL + "/rt/app/media?accountId=" +
            URLEncoder.encode(accountId, "UTF-8") +
            "&msgKey=" + URLEncoder.encode(msgKey, "UTF-8")

    fun load(view: ImageView, accountId: String, msgKey: String, resize: Boolean = true,
              onResult: ((Boolean) -> Unit)? = null) {
        // Clearing the tag makes any pending post for this view's previous key fail its tag check.
        if (msgKey.isEmpty()) {
            view.tag = ""; view.visibility = View.GONE; return
        }
        val key = "$accountId|$msgKey"
        // The tag is set before the async work and marks which key currently owns the view.
        view.tag = key
        memory.get(key)?.let {
            if (resize) applyBubbleSize(view, it.width, it.height)
            view.setImageBitmap(it); view.visibility = View.VISIBLE; onResult?.invoke(true); return
        }
        val app = view.context.applicationContext
        ImageDisk.executor.execute {
            var bmp: Bitmap? = null
            try {
                bmp = loadBitmap(app, accountId, msgKey, key)
            } catch (e: Exception) {
                onLoadFailed?.invoke(accountId, msgKey, -1)
            }
            // Every null outcome is recorded here: exception, unknown owner, no token, HTTP error,
            // empty body or failed decode. A later success removes the key, so takeFailed stops
            // reporting it.
            if (bmp == null) failed.add(key) else failed.remove(key)
            mainHandler.post {
                // If a recycled view now carries another key, nothing is shown and onResult is not
                // invoked.
                if (view.tag != key) return@post
                bmp?.let {
                    if (resize) applyBubbleSize(view, it.width, it.height)
                    view.setImageBitmap(it); view.visibility = View.VISIBLE
                }
                onResult?.invoke(bmp != null)
            }
        }
    }

    /** 取走该账号加载失败的 msgKey（取出后即从失败集里清掉，避免重报） */
    fun takeFailed(accountId: String): List<String> {
        // The prefix includes the separator, so account "a" does not match keys of account "ab".
        val prefix = "$accountId|"
        val keys = ArrayList<String>()
        val it = failed.iterator()
        while (it.hasNext()) {
            val k = it.next()
            if (k.startsWith(prefix)) { keys.add(k.substring(prefix.length)); it.remove() }
        }
        return keys
    }

    /** 撤回后清理：内存 LruCache 同步清；磁盘上的本地文件（media 小图/hd 大图 + 短视频/语音/文件）及残留 .part 丢后台线程删。 */
    fun evict(context: Context, accountId: String, msgKey: String) {
        if (accountId.isEmpty() || msgKey.isEmpty()) return
        val key = "$accountId|$msgKey"
        memory.remove(key)
        // Disk files are namespaced by owner; with no owner only the memory entry is removed.
        val owner = Session.cacheOwner(context)
        if (owner.isEmpty()) return
        val app = context.applicationContext    // 防泄漏：后台任务只持有 applicationContext
        MediaFetch.forget(owner, accountId, msgKey)
        ImageDisk.executor.execute {
            val locations = arrayOf(
                "media" to key, "media" to "$key|hd",            // 图：小图 + hd 大图
                "video" to key, "voice" to key, "doc" to key     // 真文件目录
            )
            // Each location is deleted under its own try, so one failure does not skip the rest;
            // delete on a missing file simply returns false.
            for ((kind, k) in locations) {
                try {
                    val cf = cacheFile(app, kind, owner, k)
                    cf.delete()
                    File(cf.absolutePath + ".part").delete()   // 顺带删下载残留的 .part
                } catch (_: Exception) {
                }
            }
        }
    }

    /** 带类型缓存文件；子目录 media/video/voice/doc 按类型分 */
    fun cacheFile(context: Context, kind: String, owner: String, key: String): File {
        // Calls mkdirs on each use so the kind subdirectory exists before the file is read or
        // written.
        val dir = File(ImageDisk.root(context), kind).apply { mkdirs() }
        return File(dir, ImageDisk.fileNameOf(owner, key))
    }

    /** 同步取 bytes（不进内存缓存）：优先读与图片相同的磁盘缓存 media/，缺失再带令牌拉取并写回。 */
    fun bytesCached(context: Context, url: String, cacheKey: String): ByteArray? {
        val owner = Session.cacheOwner(context)
        if (owner.isEmpty()) return null
        ImageDisk.sweepOnce(ImageDisk.root(context))
        ImageDisk.sweepLegacyOnce(context.cacheDir)
        val file = cacheFile(context, "media", owner, cacheKey)
        // A zero-length file counts as a miss and is fetched again; refreshing the modified time
        // keeps it recent for the sweep.
        if (file.exists() && file.length() > 0) {
            file.setLastModified(System.currentTimeMillis())
            return try { file.readBytes() } catch (_: Exception) { null }
        }
        // With no token, ifEmpty returns null from the whole function.
        val token = Session.token(context).ifEmpty { return null }
        return try {
            ApiClient.http.newCall(
                Request.Builder().url(url).header("Authorization", "Bearer $token").build()
            ).execute().use { resp ->
                if (!resp.isSuccessful) return null
                // A non-2xx status, a null or empty body, or any exception yields null with
                // nothing written, and onLoadFailed is not called on this path.
                val b = resp.body?.bytes() ?: return null
                if (b.isEmpty()) return null
                file.writeBytes(b)
                b
            }
        } catch (_: Exception) { null }
    }

    private fun loadBitmap(context: Context, accountId: String, msgKey: String, key: String): Bitmap? {
        val owner = Session.cacheOwner(context)
        if (owner.isEmpty()) return null     // 身份未知不写不读
        ImageDisk.sweepOnce(ImageDisk.root(context))         // 首次访问时清一轮磁盘缓存
        ImageDisk.sweepLegacyOnce(context.cacheDir)          // 一次性清 cacheDir 下的旧缓存
        val file = cacheFile(context, "media", owner, key)
        // Unlike bytesCached, this checks only existence; an empty file falls through and is
        // deleted after the bounds decode fails.
        if (file.exists()) file.setLastModified(System.currentTimeMillis())   // 读即提权：最近用的排最后，LRU
        if (!file.exists()) {
            // 磁盘未命中 → 带令牌走 app/media 要文件
            val token = Session.token(context).ifEmpty { return null }
            val url = ApiClient.BASE_URL + "/rt/app/media?accountId=" +
                URLEncoder.encode(accountId, "UTF-8") +
                "&msgKey=" + URLEncoder.encode(msgKey, "UTF-8")
            ApiClient.http.newCall(
                Request.Builder().url(url)
                    .header("Authorization", "Bearer $token")
                    .build()
            ).execute().use { resp ->
                if (!resp.isSuccessful) { onLoadFailed?.invoke(accountId, msgKey, resp.code); return null }
                val bytes = resp.body?.bytes() ?: return null
                if (bytes.isEmpty()) { onLoadFailed?.invoke(accountId, msgKey, 0); return null }  // 空响应按失败上报，不写盘
                file.writeBytes(bytes)
            }
        }
        // The bounds-only pass reads the dimensions without allocating pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            // 非图或损坏的缓存文件：删掉，免得每次进会话都解码一次失败、反复读盘。
            file.delete(); return null
        }
        val longSide = maxOf(opts.outWidth, opts.outHeight)
        // 按 2 的幂降采样，直到长边不超过 720
        var sample = 1
        // Example with a 3000px long side: 1500, 750 and 375 give sample 8 under integer division.
        while (longSide / sample > 720) sample *= 2
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = BitmapFactory.decodeFile(file.absolutePath, decodeOpts)
        if (bmp == null) { file.delete(); return null }
        // Only successful decodes enter the memory cache; bytesCached never fills it.
        memory.put(key, bmp)
        return bmp
    }
}
