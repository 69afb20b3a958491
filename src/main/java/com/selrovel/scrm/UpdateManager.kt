/*
 * Checks a cloud endpoint for a newer build and keeps the last answer in two volatile fields,
 * which check writes and the download path reads. downloadAndInstall always re-runs check first,
 * then on the UI thread either reports that the app is current or hands off to startDownload.
 * startDownload streams the APK on a background thread while a non-cancellable dialog shows
 * percent progress. It then reads the archive's package name and version code back through
 * PackageManager and compares them with the installed app before giving the file to the system
 * installer through a FileProvider URI.
 */
package com.selrovel.scrm

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.IOException
import okhttp3.Request

/** 应用更新：读云端 `/rt/app/check-update`，有新版则直接下载 APK 到缓存→FileProvider 触发系统安装器。 */
object UpdateManager {

    /**
     * One cloud update record; versionCode is compared with the installed long version code, and
     * an empty url means there is nothing to download.
     */
    data class Latest(val versionCode: Long, val versionName: String, val url: String, val notes: String)

    /**
     * Volatile so that writes from request callbacks and the worker thread are seen by other
     * threads.
     */
    @Volatile var latest: Latest? = null
        private set
    @Volatile var hasNew: Boolean = false
        private set

    /**
     * PackageInfoCompat reads the combined long version code on every API level, which matches the
     * Long kept in Latest.
     */
    fun currentVersionCode(context: Context): Long =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    /**
     * PackageInfo.versionName may be null, so this falls back to an empty string.
     */
    fun currentVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /** 异步检查是否有新版；结果写入 [latest]/[hasNew]，回调（请求是否成功, 是否有新版）；请求失败时保留原结果 */
    fun check(context: Context, done: (Boolean, Boolean) -> Unit) {
        // Sends no token, and the error text from the callback is ignored.
        ApiClient.getJson("/rt/app/check-update", null) { ok, json, _ ->
            if (ok && json != null && json.optBoolean("hasVersion", false)) {
                // Missing fields fall back to the opt* defaults, versionCode 0 and empty strings,
                // so a record without a url never counts as new.
                val lv = Latest(json.optLong("versionCode"), json.optString("versionName"),
                    json.optString("url"), cleanString(json, "notes"))
                latest = lv
                // Example: installed 12 and server 13 with a url gives true; server 12, or an
                // empty url, gives false.
                hasNew = lv.url.isNotEmpty() && lv.versionCode > currentVersionCode(context)
            } else if (ok) {
                // A successful reply without hasVersion true clears any stale record.
                latest = null
                hasNew = false
            }
            // After a failed request this reports whatever hasNew an earlier check left behind.
            done(ok, hasNew)
        }
    }

    /**
     * Set on the UI thread in startDownload and cleared by the worker on both its success and
     * exception paths.
     */
    @Volatile private var downloading = false

    /** 重新检查更新：确认已是最新则提示，否则下载安装包并触发系统安装器。已有下载在进行时提示下载中并忽略新点击。 */
    fun downloadAndInstall(activity: Activity) {
        if (downloading) {
            LwHint.show(activity, activity.getString(R.string.update_downloading, latest?.versionName ?: ""))
            return
        }
        // A failed check (ok false) still goes on to startDownload, using whatever latest already
        // held.
        check(activity) { ok, newer ->
            activity.runOnUiThread {
                // The callback can arrive after the activity is gone, and touching its windows at
                // that point would fail.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                if (ok && !newer) {
                    LwHint.show(activity, activity.getString(R.string.update_latest))
                    return@runOnUiThread
                }
                startDownload(activity)
            }
        }
    }

    /** 弹进度框下载新版 apk（带总长度时显示百分比），完成后校验版本并触发安装器；下载期间不可取消。 */
    private fun startDownload(activity: Activity) {
        // There is nothing to download when no record is held, for example when the check failed
        // and no earlier result exists.
        val lv = latest ?: return
        // Checked again here because a download may have started between the test in
        // downloadAndInstall and this callback.
        if (downloading) return
        downloading = true
        // Converts dp to pixels; at density 2.0 the 20 dp side padding becomes 40 px.
        val d = activity.resources.displayMetrics.density
        val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        val status = TextView(activity).apply { text = "0%"; gravity = Gravity.CENTER; textSize = 13f }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (20 * d).toInt(); setPadding(pad, (12 * d).toInt(), pad, 0)
            addView(progress); addView(status)
        }
        // The dialog cannot be cancelled, so it stays until the worker thread dismisses it on
        // success or failure.
        val box = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_downloading, lv.versionName))
            .setView(content).setCancelable(false).show()
        Thread {
            try {
                // The fixed file name means each download overwrites the previous APK.
                val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
                val apk = File(dir, "update.apk")
                // The blocking execute runs on the worker thread, and use closes the response even
                // if an exception is thrown.
                ApiClient.http.newCall(Request.Builder().url(lv.url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                    val body = resp.body ?: throw IOException("空响应")
                    // contentLength is -1 when the server sends no length, which skips the percent
                    // updates below.
                    val total = body.contentLength()
                    body.byteStream().use { input ->
                        apk.outputStream().use { out ->
                            val buf = ByteArray(65536); var done = 0L
                            while (true) {
                                val n = input.read(buf); if (n == -1) break
                                out.write(buf, 0, n); done += n
                                if (total > 0) {
                                    // Example: 3,000,000 of 12,000,000 bytes gives 25; multiplying
                                    // before dividing keeps the integer result exact.
                                    val pct = (done * 100 / total).toInt()
                                    activity.runOnUiThread {
                                        if (!activity.isFinishing && !activity.isDestroyed) {
                                            progress.progress = pct; status.text = "$pct%"
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // 校验下载的安装包：无法解析出版本号视为不完整，包名与本应用不同则不安装（同包名时系统安装器会校验签名一致），版本不高于当前则不安装
                val archiveInfo = activity.packageManager
                    .getPackageArchiveInfo(apk.absolutePath, 0)
                // If the file cannot be parsed, archiveInfo is null, which makes samePackage false
                // and archiveCode 0.
                val samePackage = archiveInfo?.packageName == activity.packageName
                val archiveCode = archiveInfo
                    ?.let { PackageInfoCompat.getLongVersionCode(it) } ?: 0L
                // Cleared before posting the result, so a later tap can start a new download.
                downloading = false
                activity.runOnUiThread {
                    // The dismiss call is wrapped so that a dialog whose window is already gone
                    // cannot crash the result path.
                    runCatching { box.dismiss() }
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    // The unparseable case is tested first, so its message takes precedence over
                    // the package mismatch.
                    if (archiveCode <= 0L) {
                        runCatching { apk.delete() }
                        LwHint.show(activity, activity.getString(R.string.update_download_failed, "安装包不完整"), false, true, error = true)
                    } else if (!samePackage) {
                        runCatching { apk.delete() }
                        LwHint.show(activity, activity.getString(R.string.update_download_failed, "安装包与本应用不符"), false, true, error = true)
                    } else if (archiveCode <= currentVersionCode(activity)) {
                        // Clears hasNew so that other readers stop offering the update; in this
                        // branch the downloaded file is kept.
                        hasNew = false
                        LwHint.show(activity, activity.getString(R.string.update_archive_not_newer), false, true, error = true)
                    } else {
                        // The authority must match the provider declared as packageName plus
                        // .fileprovider; the grant flag lets the installer read the cached file.
                        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", apk)
                        activity.startActivity(Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    }
                }
            } catch (e: Exception) {
                // Reset here as well, so a failed download does not block later attempts.
                downloading = false
                activity.runOnUiThread {
                    runCatching { box.dismiss() }
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        LwHint.show(activity, activity.getString(R.string.update_download_failed, e.message ?: ""), false, true, error = true)
                    }
                }
            }
        }.start()
    }
}
