/*
 * Records diagnostic lines to an app-private log file from any thread. Each line is formatted on
 * the caller's thread, and the file write is queued to one background thread, so writes land in
 * submission order. Until init stores a context, log drops lines. When the file reaches the size
 * limit, it replaces the single older copy and a fresh file starts.
 */
package com.selrovel.scrm

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Diagnostic black box — append-only timestamped log file, rotated into a single
 * older file once it grows past [MAX_BYTES].
 */
object BlackBox {
    private const val FILE = "lw-blackbox.log"
    private const val FILE_OLD = "lw-blackbox.1.log"
    private const val MAX_BYTES = 4L * 1024 * 1024 // rotate after 4 MB
    /**
     * With a single worker, rotation and appends never interleave; the daemon flag keeps this
     * thread from holding the process open.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "blackbox").apply { isDaemon = true } }
    @Volatile private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun file(context: Context): File = File(context.filesDir, FILE)
    fun oldFile(context: Context): File = File(context.filesDir, FILE_OLD)

    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * SimpleDateFormat is not thread-safe, so callers lock the shared instance.
     */
    private fun isoUtc(ms: Long): String = synchronized(iso) { iso.format(Date(ms)) }

    /**
     * Any failure, such as a missing permission, yields "?".
     */
    private fun netType(ctx: Context): String = runCatching {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "eth"
            else -> "other"
        }
    }.getOrDefault("?")

    /**
     * Append one line. Format: `<utc> [<tag>] <fields>`, plus ` net=<type>` when [withNet] is set.
     * Keep fields compact (space-separated k=v). No-op if not yet initialized.
     */
    fun log(tag: String, fields: String = "", withNet: Boolean = false) {
        val ctx = appContext ?: return
        val net = if (withNet) " net=${netType(ctx)}" else ""
        // Newlines become spaces so each entry stays on one line.
        val line = "${isoUtc(ServerClock.now(ctx))} [$tag] ${fields.replace('\n', ' ')}$net\n"
        io.execute {
            // I/O errors are swallowed, and that line is lost.
            runCatching {
                val f = file(ctx)
                // The size is checked before appending, so the file can pass 4 MB by one line
                // before it rotates.
                if (f.length() >= MAX_BYTES) {
                    val old = oldFile(ctx)
                    if (old.exists()) old.delete()
                    f.renameTo(old)
                }
                f.appendText(line)
            }
        }
    }
}
