package com.selrovel.scrm

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * 发件箱：发送中媒体的本地副本，按 taskId 存在磁盘分桶 `mediacache/outbox/` 下
 * （文件名 = taskId 的 UTF-8 十六进制，可反解回 taskId）。
 *
 * 聊天页发送媒体时 [put]；任务完成（task.result done）时 [promote] 把副本改名进对应类型的缓存桶，
 * 键 "accountId|msgKey"，刚发出的图 / 视频 / 语音 / 文件不必再下载；失败时 [drop]。
 */
object Outbox {
    @Volatile private var app: Context? = null

    // 复制尚未完成的 taskId；复制期间先到的 promote/drop 记下去向（目标路径，"" = 删除）。受 this 锁保护。
    private val copying = HashSet<String>()
    private val lateFate = HashMap<String, String>()

    fun init(ctx: Context) {
        app = ctx.applicationContext
    }

    /**
     * 启动时清理：删掉上个进程留下、且不再是 SendQueue 里发送中任务的副本，以及残留的 .part。
     * 先排到主线程队尾（SelrovelApp 紧接着 SendQueue.init 恢复任务），再到后台线程扫盘。
     */
    fun sweep(ctx: Context) {
        val app = ctx.applicationContext
        val before = System.currentTimeMillis()
        Handler(Looper.getMainLooper()).post {
            ImageDisk.executor.execute {
                try {
                    dir(app).listFiles()?.forEach { f ->
                        // 本进程新写的不动
                        if (!f.isFile || f.lastModified() >= before) return@forEach
                        val taskId = if (f.name.endsWith(".part")) null else taskIdOf(f.name)
                        val live = taskId != null && SendQueue.intentOf(taskId)?.state == "sending"
                        if (!live) f.delete()
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    /** 聊天页发送媒体时调用：后台把 [src] 复制进发件箱。kind 没有对应缓存桶（如 text）时不存。 */
    fun put(taskId: String, kind: String, src: File) {
        val ctx = app ?: return
        if (taskId.isEmpty() || bucketOf(kind) == null) return
        synchronized(this) { copying.add(taskId) }
        ImageDisk.executor.execute {
            val dst = fileOf(ctx, taskId)
            val part = File(dst.path + ".part")
            val ok = try {
                src.copyTo(part, overwrite = true)
                move(part, dst)
            } catch (_: Exception) {
                part.delete()
                false
            }
            val fate = synchronized(this) {
                copying.remove(taskId)
                lateFate.remove(taskId)
            }
            if (fate != null) {
                if (ok && fate.isNotEmpty()) move(dst, File(fate)) else dst.delete()
            }
        }
    }

    /**
     * 任务完成：把副本改名进 [kind] 对应的缓存桶（当前登录归属，键 "accountId|msgKey"）。
     * 在 SendQueue 锁内调用，只做改名。
     */
    fun promote(taskId: String, kind: String, accountId: String, msgKey: String) {
        val ctx = app ?: return
        if (taskId.isEmpty()) return
        val bucket = bucketOf(kind)
        val owner = Session.cacheOwner(ctx)
        val target = if (bucket != null && owner.isNotEmpty() && accountId.isNotEmpty() && msgKey.isNotEmpty()) {
            MediaLoader.cacheFile(ctx, bucket, owner, "$accountId|$msgKey")
        } else {
            null
        }
        synchronized(this) {
            if (taskId in copying) {
                lateFate[taskId] = target?.path ?: ""
                return
            }
        }
        val src = fileOf(ctx, taskId)
        if (!src.exists()) return
        if (target == null) src.delete() else move(src, target)
    }

    /** 任务失败 / 跳过：删掉副本。 */
    fun drop(taskId: String) {
        val ctx = app ?: return
        if (taskId.isEmpty()) return
        synchronized(this) {
            if (taskId in copying) {
                lateFate[taskId] = ""
                return
            }
        }
        fileOf(ctx, taskId).delete()
    }

    /** 任务类型 → 缓存桶（与 MediaLoader / MediaFetch 一致）；无媒体的类型返回 null。 */
    private fun bucketOf(kind: String): String? = when (kind) {
        "image" -> "media"
        "video" -> "video"
        "voice" -> "voice"
        "file", "document" -> "doc"
        else -> null
    }

    private fun dir(ctx: Context) = File(ImageDisk.root(ctx), "outbox").apply { mkdirs() }

    private fun fileOf(ctx: Context, taskId: String) =
        File(dir(ctx), taskId.toByteArray().joinToString("") { "%02x".format(it) })

    /** 文件名反解 taskId；不是合法十六进制返回 null。 */
    private fun taskIdOf(name: String): String? {
        if (name.isEmpty() || name.length % 2 != 0) return null
        return try {
            String(ByteArray(name.length / 2) { name.substring(it * 2, it * 2 + 2).toInt(16).toByte() })
        } catch (_: NumberFormatException) {
            null
        }
    }

    /** 同一文件系统内改名（覆盖目标）；失败时删掉源文件。刷新 mtime，免得被 90 天清理误删。 */
    private fun move(src: File, dst: File): Boolean {
        if (!src.renameTo(dst)) {
            dst.delete()
            if (!src.renameTo(dst)) {
                src.delete()
                return false
            }
        }
        dst.setLastModified(System.currentTimeMillis())
        return true
    }
}
