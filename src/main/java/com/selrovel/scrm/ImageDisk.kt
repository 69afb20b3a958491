/*
 * Shared helpers for the image disk cache. They provide a three-thread executor for background
 * file work, the cache root under filesDir, and SHA-1 based file names. Two sweeps each run once
 * per process. Avatar files are named from a per-contact prefix plus a version hash, so after a
 * new version is written, deleteOtherAvatarVersions removes the old files by prefix match. All
 * deletions swallow exceptions.
 */
package com.selrovel.scrm

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** 磁盘缓存层公共件。
 *  缓存根：应用私有 files 目录（非 cacheDir），不参与系统清理。 */
object ImageDisk {
    val executor: ExecutorService = Executors.newFixedThreadPool(3)
    const val KEEP_MS = 90L * 24 * 60 * 60 * 1000 // 90 天

    /**
     * mkdirs runs on every call, and its result is not checked.
     */
    fun root(context: Context): File = File(context.filesDir, "mediacache").apply { mkdirs() }

    @Volatile private var swept = false
    @Volatile private var legacySwept = false
    /** 一次性后台清理旧版遗留的 media / avatars 目录。 */
    fun sweepLegacyOnce(cacheRoot: File) {
        if (legacySwept) return
        // The flag is set before the work is queued, so later calls return at once even while the
        // sweep is still running.
        legacySwept = true
        executor.execute {
            for (sub in arrayOf("media", "avatars")) try {
                // Only plain files directly inside each directory are removed. The directory
                // delete then succeeds only if nothing else is left in it.
                File(cacheRoot, sub).let { d -> d.listFiles()?.filter { it.isFile }?.forEach { it.delete() }; d.delete() }
            } catch (_: Exception) {}
        }
    }

    /** 文件命名：SHA-1(owner|key) 十六进制 + .img */
    fun fileNameOf(owner: String, key: String): String {
        val d = MessageDigest.getInstance("SHA-1").digest("$owner|$key".toByteArray())
        // Produces 40 lowercase hex characters plus ".img".
        return d.joinToString("") { "%02x".format(it) } + ".img"
    }

    // —— 头像磁盘缓存（文件名编码版本，换头像=旧文件成孤儿待回收）——
    private fun sha1(text: String): String =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * The name is a 20-character contact prefix, an underscore, 10 hex characters of the version
     * hash, and ".img", for 35 characters in total.
     */
    fun avatarFileName(owner: String, accountId: String, contactKey: String, version: String): String =
        "${avatarFilePrefix(owner, accountId, contactKey)}${sha1(version).take(10)}.img"
    fun avatarFilePrefix(owner: String, accountId: String, contactKey: String): String =
        sha1("$owner|$accountId|$contactKey").take(20) + "_"
    /** 头像写入新版本文件后调用：扫描同联系人前缀下其他版本旧文件并删除。失败仅少释放磁盘空间，不影响逻辑。 */
    fun deleteOtherAvatarVersions(dir: File, owner: String, accountId: String, contactKey: String, keepFileName: String) {
        try {
            val prefix = avatarFilePrefix(owner, accountId, contactKey)
            // A prefix match catches every version of this contact's avatar in the directory.
            // keepFileName is spared.
            dir.listFiles()?.forEach { f ->
                if (f.isFile && f.name.startsWith(prefix) && f.name != keepFileName) f.delete()
            }
        } catch (_: Exception) {}
    }

    /** 每进程一次，后台删除各分桶下早于 KEEP_MS（90 天）的文件。 */
    fun sweepOnce(root: File) {
        if (swept) return
        swept = true
        executor.execute {
            // Age is taken from each file's lastModified. With KEEP_MS at 90 days, that is
            // 7,776,000,000 ms before now.
            val cutoff = System.currentTimeMillis() - KEEP_MS
            for (sub in arrayOf("media", "avatars", "video", "voice", "outbox", "doc")) try {
                // Only files directly inside each bucket are checked. Buckets that are missing
                // give null and are skipped.
                File(root, sub).listFiles()?.forEach { if (it.isFile && it.lastModified() < cutoff) it.delete() }
            } catch (_: Exception) {}
        }
    }
}
