/*
 * Loads contact avatars into image views. A 64-entry memory LRU of rounded bitmaps, keyed by
 * account, contact and version, is checked first. On a miss, a background task reads the raw image
 * from disk or downloads it with the session token, decodes it, rounds it and posts it back to the
 * main thread. The view's tag holds the key it currently wants, and a result is applied only while
 * the tag still matches, so recycled rows do not show another contact's avatar. letterColor gives
 * a stable color from a fixed six-entry palette.
 */
package com.selrovel.scrm

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import okhttp3.Request
import java.net.URLEncoder

/**
 * 头像加载——走 App 自己的接口 GET /rt/app/avatar?accountId&contactKey，带 Bearer 鉴权。
 * 磁盘存原始头像，内存里存预先裁好圆角的位图。
 */
object AvatarLoader {

    // 按 accountId|contactKey|version 当 key：value 是已经裁好圆角的 Bitmap，onBind 命中直接 setImageBitmap。
    private val memory = android.util.LruCache<String, android.graphics.Bitmap>(64)

    // 名字色板：按 key 的 hash 取，同一个 key 永远同一个色。
    private val palette = intArrayOf(
        Color.parseColor("#2B7FE0"), Color.parseColor("#E07F2B"), Color.parseColor("#7D43E0"),
        Color.parseColor("#2B8EA0"), Color.parseColor("#3AA76A"), Color.parseColor("#C2437A")
    )

    /**
     * The remainder lies between -5 and 5, and abs maps it into 0..5. For a hash of -7 the
     * remainder is -1, giving palette index 1.
     */
    fun letterColor(key: String): Int = palette[Math.abs(key.hashCode() % palette.size)]

    // 回到 UI 线程贴上 ImageView 用。
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 拉头像作为真图：版本号变了才重拉。
     * [version] 空 → 隐藏头像 view。
     * 拉取/解码全部在后台线程，完成后再回主线程贴 ImageView。
     */
    fun load(view: ImageView, accountId: String, contactKey: String, version: String) {
        if (version.isEmpty()) {
            // 清掉 tag，避免 RecyclerView 视图复用时串头像。
            view.tag = ""
            view.visibility = View.GONE
            return
        }
        val key = "$accountId|$contactKey|$version"
        view.tag = key
        memory.get(key)?.let {
            view.setImageBitmap(it)
            view.visibility = View.VISIBLE
            return
        }
        // miss → 隐藏占位，等后台解码完成再用 tag 对齐显示（避免回收复用时串头像）
        view.visibility = View.GONE
        val ctx = view.context.applicationContext
        ImageDisk.executor.execute {
            // Any exception during fetch or decode becomes null, leaving the view hidden.
            val bmp = try { loadBitmap(ctx, accountId, contactKey, key, version) } catch (e: Exception) { null }
            if (bmp != null) mainHandler.post {
                if (view.tag == key) { view.setImageBitmap(bmp); view.visibility = View.VISIBLE }
            }
        }
    }

    // 后台拉取、解码 + 裁圆角，不能在主线程调。
    private fun loadBitmap(ctx: Context, accountId: String, contactKey: String, key: String, version: String): android.graphics.Bitmap? {
        // Disk files are named by cache owner, so without one nothing is read or downloaded.
        val owner = Session.cacheOwner(ctx); if (owner.isEmpty()) return null
        ImageDisk.sweepOnce(ImageDisk.root(ctx))
        // 按需一次性清旧版 cacheDir 残留。
        ImageDisk.sweepLegacyOnce(ctx.cacheDir)
        val avatarDir = java.io.File(ImageDisk.root(ctx), "avatars")
        avatarDir.mkdirs()
        val name = ImageDisk.avatarFileName(owner, accountId, contactKey, version)
        val file = java.io.File(avatarDir, name)
        ImageDisk.deleteOtherAvatarVersions(avatarDir, owner, accountId, contactKey, name)
        if (file.exists()) file.setLastModified(System.currentTimeMillis()) // 命中即刷新修改时间
        // On a disk miss the raw bytes are fetched with a Bearer token. A missing token, a failed
        // response or an empty body returns null and writes nothing, so the next load tries again.
        if (!file.exists()) {
            val token = Session.token(ctx); if (token.isEmpty()) return null
            val url = ApiClient.BASE_URL + "/rt/app/avatar?accountId=" +
                URLEncoder.encode(accountId, "UTF-8") + "&contactKey=" + URLEncoder.encode(contactKey, "UTF-8")
            val bytes = ApiClient.http.newCall(Request.Builder().url(url).header("Authorization", "Bearer $token").build())
                .execute().use { r -> if (r.isSuccessful) r.body?.bytes() else null }
            if (bytes == null || bytes.isEmpty()) return null
            file.writeBytes(bytes) // 磁盘存原始头像
        }
        val raw = android.graphics.BitmapFactory.decodeFile(file.absolutePath)
        if (raw == null) { file.delete(); return null } // 损坏文件删了，下次重拉
        val rounded = rounded(raw)
        // Only the rounded bitmap goes into memory, under the version-bearing key, so a new
        // version misses and reloads.
        memory.put(key, rounded)
        return rounded
    }

    /** 缩放到 128×128 并裁成圆角。 */
    private fun rounded(src: android.graphics.Bitmap): android.graphics.Bitmap {
        val size = 128
        val scaled = android.graphics.Bitmap.createScaledBitmap(src, size, size, true)
        val out = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(out)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            shader = android.graphics.BitmapShader(scaled, android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP)
        }
        // With size 128 the corner radius comes to about 33.4 px.
        val r = size * 0.26086956f
        canvas.drawRoundRect(android.graphics.RectF(0f, 0f, size.toFloat(), size.toFloat()), r, r, paint)
        return out
    }
}
