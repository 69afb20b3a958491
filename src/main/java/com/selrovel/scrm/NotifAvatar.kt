/*
 * Builds 192-pixel circular bitmaps for system notification avatars. fromCache reads the first
 * non-empty file in the avatars disk directory whose name starts with the contact's prefix.
 * fromCloud downloads the image with the session's bearer token. Both decode the image, round it
 * through circle and turn any thrown error or missing data into null. letter draws a coloured disc
 * with the title's first character, for callers to use when neither source returns an image.
 */
package com.selrovel.scrm

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader

import java.io.File

import okhttp3.Request

/**
 * 系统通知头像：读本地头像磁盘缓存或云端头像接口，裁成圆形小位图；
 * 都没有时按联系人 key 生成字母头像，配色用 AvatarLoader.letterColor。
 */
object NotifAvatar {
    /**
     * Both circle and letter draw onto a SIZE×SIZE canvas, so every bitmap returned here is
     * 192×192 whatever the source size.
     */
    private const val SIZE = 192   // 头像边长（像素）

    /** 本地磁盘缓存中的联系人头像（裁成圆形小位图），未命中返回 null。只读缓存，不触发网络。 */
    fun fromCache(context: Context, accountId: String, contactKey: String): Bitmap? {
        return try {
            val owner = Session.cacheOwner(context)
            // An empty owner returns null before any disk access, since no cached file can match.
            if (owner.isEmpty()) return null
            val dir = File(ImageDisk.root(context), "avatars")
            val prefix = ImageDisk.avatarFilePrefix(owner, accountId, contactKey)
            // A missing or unreadable directory makes listFiles return null, which also ends in
            // null; if several files share the prefix, the first one listed wins.
            val f = dir.listFiles()?.firstOrNull { it.isFile && it.length() > 0 && it.name.startsWith(prefix) }
                ?: return null
            val src = BitmapFactory.decodeFile(f.absolutePath) ?: return null
            circle(src)
        } catch (_: Throwable) { null }
    }

    /** 经云端联系人头像接口取图（/rt/app/avatar，只走网络不落磁盘），裁成圆形小位图；失败返回 null。 */
    fun fromCloud(context: Context, accountId: String, contactKey: String): Bitmap? {
        return try {
            val token = Session.token(context)
            if (token.isEmpty()) return null
            // Both ids are URL-encoded, so keys containing characters such as & or spaces keep the
            // query intact.
            val url = ApiClient.BASE_URL + "/rt/app/avatar?accountId=" +
                java.net.URLEncoder.encode(accountId, "UTF-8") + "&contactKey=" +
                java.net.URLEncoder.encode(contactKey, "UTF-8")
            ApiClient.http.newCall(Request.Builder().url(url)
                .header("Authorization", "Bearer $token").build()).execute().use { r ->
                if (!r.isSuccessful) return null
                val bytes = r.body?.bytes() ?: return null
                if (bytes.isEmpty()) return null
                val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
                circle(src)
            }
        } catch (_: Throwable) { null }
    }

    /** 缓存没有时用：按联系人 key 生成圆形字母头像（取来源名首字，配色与 AvatarLoader 一致）。 */
    fun letter(title: String, accountId: String, contactKey: String): Bitmap {
        val bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val half = SIZE / 2f
        canvas.drawCircle(half, half, half, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = AvatarLoader.letterColor(accountId + contactKey)
        })
        // A blank or whitespace-only title falls back to "?".
        val ch = title.trim().take(1).ifEmpty { "?" }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = SIZE * 0.46f
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        // Ascent is negative and descent positive, so subtracting their mean centres the glyph
        // vertically; e.g. ascent -80 and descent 20 give 96 - (-60)/2 = 126.
        val baseline = half - (text.fontMetrics.ascent + text.fontMetrics.descent) / 2f
        canvas.drawText(ch, half, baseline, text)
        return bmp
    }

    private fun circle(src: Bitmap): Bitmap {
        // Non-square sources are stretched to a square, so their aspect ratio is not kept.
        val scaled = Bitmap.createScaledBitmap(src, SIZE, SIZE, true)
        val out = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The scaled bitmap matches the canvas exactly, so the shader maps pixels 1:1 and the
            // circle leaves the corners transparent.
            shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val half = SIZE / 2f
        canvas.drawCircle(half, half, half, paint)
        return out
    }
}
