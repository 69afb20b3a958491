/*
 * Lets the chat screen send pictures and videos from the system picker, the in-app camera or the
 * quick-media library. Picked or captured uris go through showMediaPreview, which checks each
 * against per-platform size limits. sendPickedMedia then queues each item, records it in
 * mediaUploads by taskId and uploads them one by one through uploadInOrder and uploadMedia.
 * mediaUploads is also read by sentMediaOf and re-keyed by retryUpload. Quick-media items go
 * straight to enqueueSend and are remembered in quickMediaSends, and the thumbnail and formatting
 * helpers serve the preview grid.
 */
package com.selrovel.scrm

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/** 聊天页发图片/视频：相册、相机与素材库。 */
internal fun ChatActivity.bindMedia() {
    val panel = findViewById<View>(R.id.panel_attach)
    findViewById<View>(R.id.btn_plus).setOnClickListener {
        // The plus button toggles the attachment panel, and each entry button hides it before
        // launching.
        panel.visibility = if (panel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }
    // The selection cap comes from CameraActivity.albumMaxForPicker(). An empty result means
    // cancel and does nothing.
    val picker = registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(CameraActivity.albumMaxForPicker())) { uris ->
        if (uris.isNotEmpty()) showMediaPreview(uris)
    }
    // 相机：拍的照片 / 视频（EXTRA_PATH，是不是视频看 EXTRA_IS_VIDEO）或相机页里的相册多选（EXTRA_PICKED）
    val camera = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data
        // A cancelled or empty result is ignored.
        if (r.resultCode != Activity.RESULT_OK || data == null) return@registerForActivityResult
        val path = data.getStringExtra(CameraActivity.EXTRA_PATH)
        @Suppress("DEPRECATION")
        val uris = if (path != null) listOf(Uri.fromFile(File(path))) else data.getParcelableArrayListExtra<Uri>(CameraActivity.EXTRA_PICKED).orEmpty()
        if (uris.isNotEmpty()) showMediaPreview(uris, if (path != null) data.getBooleanExtra(CameraActivity.EXTRA_IS_VIDEO, false) else null)
    }
    findViewById<View>(R.id.btn_media).setOnClickListener {
        panel.visibility = View.GONE
        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
    }
    findViewById<View>(R.id.btn_camera).setOnClickListener {
        panel.visibility = View.GONE
        camera.launch(Intent(this, CameraActivity::class.java))
    }
    // 账号不能发图片 / 视频 / 素材时不显示对应入口
    if (!TabsActivity.accountCan(accountId, Sns.CAP_SEND_IMAGE, sns) && !TabsActivity.accountCan(accountId, Sns.CAP_SEND_VIDEO, sns)) {
        findViewById<View>(R.id.btn_media).visibility = View.GONE
        findViewById<View>(R.id.btn_camera).visibility = View.GONE
    }
    if (!TabsActivity.accountCan(accountId, Sns.CAP_SEND_QUICK_MEDIA, sns)) findViewById<View>(R.id.btn_quick_media).visibility = View.GONE
    findViewById<View>(R.id.btn_quick_media).setOnClickListener {
        // This stops a second sheet from opening while one is showing. The show callback clears
        // quickMedia when the sheet closes.
        if (quickMedia?.isShowing() == true) return@setOnClickListener
        // 选中的素材按选择顺序各发一条
        quickMedia = QuickMediaSheet(this, accountId) { items -> items.forEach { sendQuickMedia(it) } }
            .also { it.show { quickMedia = null } }
    }
}

/** 平台的单个图片 / 视频大小上限（字节）：WhatsApp 媒体 16 MB；Telegram 图片 10 MB、视频 2 GB。 */
internal fun mediaMaxBytes(sns: String, isVideo: Boolean): Long = when {
    // Telegram video is 2048 shl 20 = 2,147,483,648 bytes and Telegram photo 10 shl 20 =
    // 10,485,760. Other platforms use 16 shl 20 = 16,777,216 for both.
    sns == Sns.TELEGRAM -> if (isVideo) 2048L shl 20 else 10L shl 20
    else -> 16L shl 20
}

/** 选好或拍好的媒体：预览网格（超限的标出、不发），底栏取消 / 发送（N）。[isVideo] 为空时按类型判断是不是视频。 */
internal fun ChatActivity.showMediaPreview(uris: List<Uri>, isVideo: Boolean? = null) {
    // Each item's type comes from the flag or the MIME prefix. Size comes from the file or the
    // provider, and an unknown size (-1) is never too big.
    val items = ArrayList(uris.map { uri ->
        val video = isVideo ?: mimeOf(uri).startsWith("video/")
        val size = sizeOf(uri)
        val max = mediaMaxBytes(sns, video)
        ChatActivity.PickedMedia(uri, video, size, max, size > max)
    })
    val density = resources.displayMetrics.density
    val sheet = BottomSheetDialog(this)
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(getColor(R.color.lw_surface))
        val p = dpToPx(density, 12)
        setPadding(p, p, p, p)
    }
    root.addView(TextView(this).apply {
        setText(R.string.multi_img_title)
        textSize = 16f
        setTextColor(getColor(R.color.lw_ink))
    })
    // The notice starts empty; refreshMediaFooter fills it or hides it.
    val notice = TextView(this).apply { textSize = 12f; setTextColor(getColor(R.color.lw_danger)) }
    root.addView(notice)
    val grid = RecyclerView(this).apply { layoutManager = GridLayoutManager(this@showMediaPreview, 3) }
    root.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    val footer = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
    val buttons = ButtonLayoutParamsProvider(density)
    val cancel = TextView(this).apply { setText(R.string.dialog_cancel); gravity = Gravity.CENTER; setTextColor(getColor(R.color.lw_ink_2)) }
    val send = TextView(this).apply { gravity = Gravity.CENTER; setTextColor(getColor(R.color.lw_surface)); setBackgroundColor(getColor(R.color.lw_accent)) }
    footer.addView(cancel, buttons())
    footer.addView(send, buttons())
    root.addView(footer)
    // This single-thread pool is handed to the adapter and shut down when the sheet is dismissed,
    // whether through send, cancel or swipe.
    val pool = Executors.newSingleThreadExecutor()
    // The adapter gets the same mutable list, so anything it removes is gone from what the send
    // button reads.
    grid.adapter = MediaPreviewAdapter(items, density, this, pool, sheet, send, notice)
    refreshMediaFooter(items, send, this, notice)
    cancel.setOnClickListener { sheet.dismiss() }
    send.setOnClickListener {
        // Oversized items are dropped. If all of them are oversized, tapping send does nothing.
        val ok = items.filter { !it.tooBig }
        if (ok.isEmpty()) return@setOnClickListener
        sheet.dismiss()
        sendPickedMedia(ok)
    }
    sheet.setOnDismissListener { pool.shutdown() }
    sheet.setContentView(root)
    sheet.show()
}

/** 去掉一格后：发送键的数目与超限提示（WhatsApp 只说超过多大，其余平台说上限）。 */
internal fun refreshMediaFooter(items: ArrayList<ChatActivity.PickedMedia>, sendBtn: TextView, activity: ChatActivity, notice: TextView) {
    // With five items, one oversized, the button reads four. Zero disables it and dims it to 0.45.
    val n = items.count { !it.tooBig }
    sendBtn.text = activity.getString(R.string.multi_img_send, n)
    sendBtn.isEnabled = n > 0
    sendBtn.alpha = if (n > 0) 1f else 0.45f
    // Only the first oversized item's limit is shown, formatted by formatBytes.
    val big = items.firstOrNull { it.tooBig }
    notice.visibility = if (big != null) View.VISIBLE else View.GONE
    if (big != null) notice.text = activity.getString(
        if (activity.sns == Sns.WHATSAPP) R.string.media_too_large_note else R.string.media_too_large_note_wall, activity.formatBytes(big.max))
}

/**
 * The result rounds to the nearest pixel, e.g. 12 dp at density 2.625 gives 31.5 + 0.5, so 32.
 */
internal fun dpToPx(density: Float, dp: Int): Int = (dp * density + 0.5f).toInt()

/** 时长角标 "m:ss"；未知（负数）为空。 */
internal fun formatMediaDuration(ms: Long): String {
    if (ms < 0) return ""
    // Milliseconds are truncated, so 65999 gives "1:05".
    val s = ms / 1000
    return String.format(Locale.US, "%d:%02d", s / 60, s % 60)
}

/** 如 "512 KB"、"2.5 MB"。 */
internal fun ChatActivity.formatBytes(bytes: Long): String = when {
    // Binary units are used: 2,621,440 gives "2.5 MB" and 524,288 gives "512 KB".
    bytes >= 1L shl 30 -> String.format(Locale.US, "%.1f GB", bytes / 1073741824.0)
    bytes >= 1L shl 20 -> String.format(Locale.US, "%.1f MB", bytes / 1048576.0)
    bytes >= 1024 -> String.format(Locale.US, "%.0f KB", bytes / 1024.0)
    else -> "$bytes B"
}

/** 视频首帧缩略图与时长（ms，未知 -1）；在线程池里调用，可能抛出。 */
internal fun ChatActivity.videoThumb(uri: Uri, maxPx: Int): Pair<Bitmap?, Long> {
    val r = MediaMetadataRetriever()
    try {
        r.setDataSource(this, uri)
        // A missing or non-numeric duration string becomes -1.
        val ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: -1L
        // getFrameAtTime(0) takes the sync frame nearest the start, and a null frame gives a null
        // bitmap. The retriever is released in finally, even when this throws.
        return r.getFrameAtTime(0)?.let { scaleDown(it, maxPx) } to ms
    } finally {
        r.release()
    }
}

/** 图片缩略图：按 [maxPx] 取样解码。 */
internal fun ChatActivity.decodeThumb(uri: Uri, maxPx: Int): Bitmap? {
    // The first pass fills only outWidth and outHeight, without decoding pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    // The sample doubles while the long side divided by twice the sample is still at least maxPx.
    // For a 4000 px side and maxPx 480 it stops at 8, decoding about 500 px before scaleDown.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPx) sample *= 2
    val bmp = contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return null
    return scaleDown(bmp, maxPx)
}

private fun scaleDown(b: Bitmap, maxPx: Int): Bitmap {
    val long = maxOf(b.width, b.height)
    if (long <= maxPx) return b
    // Aspect ratio is kept with integer math, e.g. 500x375 at maxPx 480 becomes 480x360.
    return Bitmap.createScaledBitmap(b, b.width * maxPx / long, b.height * maxPx / long, true)
}

/**
 * The fallback chain is provider type, then file extension, then "video/mp4" for a .mp4 ending,
 * else "image/jpeg".
 */
private fun ChatActivity.mimeOf(uri: Uri): String = contentResolver.getType(uri)
    ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase(Locale.ROOT))
    ?: if (uri.toString().endsWith(".mp4", true)) "video/mp4" else "image/jpeg"

private fun ChatActivity.sizeOf(uri: Uri): Long {
    if (uri.scheme == "file") return File(uri.path.orEmpty()).length()
    // The provider's SIZE is used; no row or any exception gives -1.
    return runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) c.getLong(0) else -1L
        }
    }.getOrNull() ?: -1L
}

/** 依次发出：每项先有发送中气泡（本地副本进发件箱），上传按顺序一个接一个。 */
internal fun ChatActivity.sendPickedMedia(items: List<ChatActivity.PickedMedia>) {
    // All items are queued and shown as pending bubbles, in order, before any upload starts.
    val jobs = items.map { m ->
        val taskId = "send-" + UUID.randomUUID()
        val kind = if (m.isVideo) "video" else "image"
        // The placeholder becomes the queue's pending text, and the mediaUploads entry is how
        // uploadMedia and sentMediaOf find this item.
        SendQueue.enqueue(SendQueue.Intent(taskId, accountId, contactKey, kind).apply { pendingText = placeholderOf(kind) })
        adapter.addPending(MessagesAdapter.Pending(taskId, placeholderOf(kind), "", null))
        mediaUploads[taskId] = m
        taskId
    }
    list.scrollToPosition(adapter.itemCount - 1)
    uploadInOrder(jobs)
}

private fun placeholderOf(kind: String) = if (kind == "video") "[视频]" else "[图片]"

private fun ChatActivity.uploadInOrder(taskIds: List<String>) {
    // Each upload's callback starts the next one with the rest of the list, and an empty list ends
    // the chain.
    val taskId = taskIds.firstOrNull() ?: return
    uploadMedia(taskId) { uploadInOrder(taskIds.drop(1)) }
}

/**
 * 上传一项：图片 POST /rt/app/upload/image（JPEG），视频 POST /rt/app/upload/video（文件 + 首帧）。
 * 服务端收下即回 ok，消息随 task.result 与 message.inbound 到来；失败时气泡可点重试。
 */
internal fun ChatActivity.uploadMedia(taskId: String, next: () -> Unit = {}) {
    // With no entry for this taskId, nothing is uploaded and the chain moves straight on.
    val m = mediaUploads[taskId] ?: return next()
    val failText = getString(if (m.isVideo) R.string.video_send_failed else R.string.image_send_failed)
    val fields = mapOf("taskId" to taskId, "accountId" to accountId, "contactKey" to contactKey, "contactTitle" to contactTitle)
    val ctx = applicationContext
    ImageDisk.executor.execute {
        // Success marks the task submitted. Failure is recorded only while the intent is still
        // "sending", so a later state is not overwritten. next always runs on the UI thread, so
        // later items still upload after a failure.
        val done = ApiClient.JsonCallback { ok, _, error ->
            if (ok) SendQueue.markSubmitted(taskId)
            else if (SendQueue.intentOf(taskId)?.state == "sending") SendQueue.markLocalFailure(taskId, failText + error?.let { "：$it" }.orEmpty())
            runOnUiThread(next)
        }
        try {
            // 先复制一份再传（相机文件回到前台时会被清掉）；名字以 cam- 开头，下次回前台随之清理
            val file = File(ctx.cacheDir, "cam-up-$taskId").also { f ->
                contentResolver.openInputStream(m.uri)!!.use { i -> f.outputStream().use { i.copyTo(it) } }
            }
            Outbox.put(taskId, if (m.isVideo) "video" else "image", file)
            if (m.isVideo) {
                // The poster is the preview's thumbnail if one exists, else the first frame at 480
                // px, which also sets durationMs. If that fails the poster is null and the upload
                // continues.
                val poster = (m.thumb ?: runCatching { videoThumb(m.uri, 480).also { m.durationMs = it.second }.first }.getOrNull())?.let { jpegOf(it) }
                // The detected MIME is used only if it starts with video/, otherwise video/mp4.
                ApiClient.postVideo("/rt/app/upload/video", token, fields, file, mimeOf(m.uri).takeIf { it.startsWith("video/") } ?: "video/mp4", poster, done)
            } else {
                var bytes = file.readBytes()
                // 非 JPEG（PNG、HEIC…）转成 JPEG 再传
                if (bytes.size < 2 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) {
                    bytes = jpegOf(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)!!)
                }
                ApiClient.postImage("/rt/app/upload/image", token, fields, bytes, done)
            }
        } catch (_: Exception) {
            // Any exception while copying, decoding or posting reports failure through the same
            // callback, so the queue and the chain still move on.
            done.onResult(false, null, null)
        }
    }
}

/** 点失败的媒体气泡：换新 taskId 重传，气泡原位复用。 */
internal fun ChatActivity.retryUpload(oldId: String) {
    // Retry needs both the queue intent and the media entry; if either is missing, nothing
    // happens.
    val old = SendQueue.intentOf(oldId) ?: return
    val m = mediaUploads.remove(oldId) ?: return
    val newId = "send-" + UUID.randomUUID()
    // The old intent is replaced by a new one with the same account, contact, kind and pending
    // text, and the adapter moves the bubble onto the new id.
    SendQueue.remove(oldId)
    SendQueue.enqueue(SendQueue.Intent(newId, old.accountId, old.contactKey, old.kind).apply { pendingText = old.pendingText })
    mediaUploads[newId] = m
    adapter.retryPending(oldId, newId)
    // The retry uploads on its own; the default next does nothing.
    uploadMedia(newId)
}

/**
 * Encodes at JPEG quality 90.
 */
private fun jpegOf(b: Bitmap): ByteArray = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

/** 素材库里选中的一项：task.submit send_quick_media {itemId}，文件在电脑端，由服务端发出；发出后的气泡取该项的名称、大小、时长。 */
private fun ChatActivity.sendQuickMedia(item: QuickMediaRepo.Item) {
    // QuickMediaRepo derives the kind from the item id. image and video get placeholders; anything
    // else shows "[文件] " plus the file name, or the title when the name is empty.
    val kind = QuickMediaRepo.sendKindOf(item.id)
    val text = when (kind) {
        "image", "video" -> placeholderOf(kind)
        else -> "[文件] " + item.fileName.ifEmpty { item.title }
    }
    // The map is keyed by the task id that enqueueSend returns, which is how sentMediaOf later
    // finds the item.
    quickMediaSends[enqueueSend(kind, Sns.CAP_SEND_QUICK_MEDIA, JSONObject().put("itemId", item.id), text)] = item
}
