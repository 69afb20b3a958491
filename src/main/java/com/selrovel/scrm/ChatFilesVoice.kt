/*
 * Wires the chat screen's file sending, voice recording, voice playback and transcription. Files
 * and recorded voice share upload(): a local pending bubble shows while ApiClient posts the bytes,
 * then the returned fileId goes to enqueueSend. Recording state lives in voice (recorder, file,
 * startedAt, durationMs, ticker) and playback state in voice.player and voice.playingKey, where an
 * empty playingKey means the draft recording is being previewed. startRecording stops any playback
 * and discards the old draft, while discardRecording stops only the draft preview. bindFilesVoice
 * registers activity-result launchers, so it has to run while the activity is being created.
 */
package com.selrovel.scrm

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/** 聊天页的文件与语音：发文件、打开文档、录音、播放与转文字。 */
internal fun ChatActivity.bindFilesVoice() {
    // AndroidX requires registerForActivityResult before the activity reaches STARTED.
    // OpenDocument hands back null when the user cancels, which sends nothing.
    val pickFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) sendFile(uri) }
    findViewById<View>(R.id.btn_file).setOnClickListener {
        try {
            pickFile.launch(arrayOf("*/*"))
        } catch (e: ActivityNotFoundException) {
            LwHint.show(this, R.string.file_pick_failed, error = true)
        }
    }
    // When permission is granted, recording starts at once, so the tap that asked for it still
    // takes effect.
    val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else LwHint.show(this, R.string.voice_perm_denied, error = true)
    }
    findViewById<View>(R.id.btn_voice_main).setOnClickListener {
        // The main voice button is a toggle: a live recorder means stop, otherwise record if
        // RECORD_AUDIO is held, else ask for it.
        when {
            voice.recorder != null -> stopRecording()
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> startRecording()
            else -> askMic.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    findViewById<View>(R.id.btn_voice_preview).setOnClickListener {
        val f = voice.file
        // If the draft is being previewed (empty key), tap again to stop. Otherwise the draft
        // plays, and play() replaces any voice bubble that is playing.
        if (voice.player != null && voice.playingKey.isEmpty()) stopPlaying() else if (f != null) play(f, "")
    }
    findViewById<View>(R.id.btn_voice_delete).setOnClickListener { discardRecording() }
    findViewById<View>(R.id.btn_voice_send).setOnClickListener {
        // An active recording is finalized first so that durationMs and the file are set. If
        // stopRecording discards it (stop failed or under 1 s), voice.file is null and sendVoice
        // returns without sending.
        if (voice.recorder != null) stopRecording()
        sendVoice()
    }
    // On destroy the recorder and player are released and the draft file is deleted, so neither
    // the mic nor the audio output stays held.
    lifecycle.addObserver(LifecycleEventObserver { _, e ->
        if (e == Lifecycle.Event.ON_DESTROY) {
            discardRecording()
            stopPlaying()
        }
    })
}

/** 文件大小上限：Telegram 2 GB，WhatsApp 等 100 MB。 */
private fun ChatActivity.maxFileBytes(): Long = if (sns == "telegram") 2000L shl 20 else 100L shl 20

/** 选好的文件：超限不发；否则带发送中气泡边读边传，传完按 send_file 提交。 */
private fun ChatActivity.sendFile(uri: Uri) {
    // Name and size come from the provider's OpenableColumns. Size stays -1 if the query throws,
    // returns no row, or SIZE is null.
    var name = ""
    var size = -1L
    runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                name = c.getString(0).orEmpty()
                if (!c.isNull(1)) size = c.getLong(1)
            }
        }
    }
    // An unknown size is rejected, because both the limit check and postFileStream need a real
    // size.
    if (size < 0) {
        LwHint.show(this, R.string.file_pick_failed, error = true)
        return
    }
    // On Telegram the limit is 2000 shl 20 = 2,097,152,000 bytes, elsewhere 100 shl 20 =
    // 104,857,600. So a 150 MB file is accepted only on Telegram.
    if (size > maxFileBytes()) {
        LwHint.show(this, R.string.file_too_large, error = true)
        return
    }
    // An empty display name falls back to the uri's last path segment, then to "file".
    name = name.ifEmpty { uri.lastPathSegment ?: "file" }
    val mime = contentResolver.getType(uri) ?: "application/octet-stream"
    // The upload streams from the uri. On success the fileId, name, size and mime become the file
    // send payload, and the bubble text is the file name.
    upload(name, getString(R.string.file_sending), getString(R.string.file_send_failed), { done ->
        ApiClient.postFileStream("/rt/app/upload/file", token, mapOf("accountId" to accountId, "contactKey" to contactKey),
            this, uri, mime, name, size, done)
    }) { fileId ->
        enqueueSend("file", Sns.CAP_SEND_FILE, JSONObject().put("fileId", fileId).put("fileName", name)
            .put("size", size).put("mime", mime), name)
    }
}

/**
 * 上传期间先放一个本地发送中气泡（[label]，第二行 [note]）；传好后换成 SendQueue 的发送（[submit] 用服务端的 fileId），
 * 失败时去掉气泡并提示 [failText] 与原因。
 */
private fun ChatActivity.upload(label: String, note: String, failText: String,
                                 post: (ApiClient.JsonCallback) -> Unit, submit: (fileId: String) -> Unit) {
    // A random "upload-" id keeps this temporary bubble apart from queue task ids, which use the
    // "send-" prefix.
    val upId = "upload-" + UUID.randomUUID()
    adapter.addPending(MessagesAdapter.Pending(upId, label, note, null))
    list.scrollToPosition(adapter.itemCount - 1)
    // The callback may arrive off the main thread, hence runOnUiThread. Once the activity is
    // destroyed, nothing is touched.
    post { ok, json, error ->
        runOnUiThread {
            if (isDestroyed) return@runOnUiThread
            // The upload bubble is removed in both outcomes, and on success submit takes over with
            // the queued send.
            adapter.removePending(upId)
            // Success needs both ok and a non-empty fileId, so an ok reply without fileId still
            // shows failText. The server's error text is appended after a full-width colon when
            // present.
            val fileId = json?.let { cleanString(it, "fileId") }.orEmpty()
            if (ok && fileId.isNotEmpty()) submit(fileId)
            else toastError(if (error.isNullOrEmpty()) failText else "$failText：$error")
        }
    }
}

/**
 * 媒体发出后的气泡行补上类型与名称、大小、时长：图片 / 视频取自选好或拍好的文件，素材取自所选的素材项，
 * 文件、语音取自提交的 payload 与队列。
 */
internal fun ChatActivity.sentMediaOf(sent: SendQueue.Intent, row: JSONObject) {
    // Lookup order is picked or camera media, then quick-media items, then the resubmit payload
    // for file and voice. The first match fills the row and returns.
    mediaUploads[sent.taskId]?.let { m ->
        row.put("mediaType", if (m.isVideo) "video" else "image").put("size", m.size)
        // Duration is stored in whole seconds, truncated (2999 ms gives 2), and only when it is
        // known and positive.
        if (m.isVideo && m.durationMs > 0) row.put("duration", m.durationMs / 1000)
        return
    }
    quickMediaSends[sent.taskId]?.let { item ->
        row.put("mediaType", sent.kind).put("fileName", item.fileName).put("size", item.size)
        item.durationSec?.let { row.put("duration", it) }
        return
    }
    // If resubmitJson does not parse, the row is left as it is.
    val p = runCatching { JSONObject(sent.resubmitJson) }.getOrNull() ?: return
    // Only the file and voice kinds are filled from here. Voice duration comes from the queue
    // intent, not from the payload.
    when (sent.kind) {
        "file" -> row.put("mediaType", "document").put("fileName", cleanString(p, "fileName")).put("size", p.optLong("size"))
        "voice" -> row.put("mediaType", "audio").put("duration", sent.voiceDuration)
    }
}

// ---- 文档 ----

/** 点文档气泡：拉取（进度 doc_fetching_pct），好了经 FileProvider 用 ACTION_VIEW 打开；失败报服务端的原因。 */
internal fun ChatActivity.openDocument(msgKey: String, name: String) {
    // Updates are ignored once the activity is destroyed. Ready opens the file, using the tapped
    // name when the fetch returns none. Cancelled failures stay silent, and byte progress becomes
    // a percentage, e.g. 3 MB of 12 MB shows 25.
    MediaFetch.watch(this, MediaFetch.Kind.DOCUMENT, accountId, msgKey, contactKey, contactTitle, fileName = name) { u ->
        if (isDestroyed) return@watch
        when (u) {
            is MediaFetch.Update.Ready -> viewDocument(u.file, u.fileName.ifEmpty { name })
            is MediaFetch.Update.Failed -> if (!u.cancelled) toastError(u.message ?: getString(R.string.file_pick_failed))
            is MediaFetch.Update.FetchingBytes -> fetchHint((u.received * 100 / u.total).toInt())
            is MediaFetch.Update.LoadingPct -> fetchHint(u.pct)
            else -> fetchHint(0)
        }
    }
}

private fun ChatActivity.fetchHint(pct: Int) {
    // The percentage is clamped to 0..100 before formatting.
    LwHint.show(this, getString(R.string.doc_fetching_pct, pct.coerceIn(0, 100)), loading = true)
}

private fun ChatActivity.viewDocument(file: File, name: String) {
    // The authority must match a FileProvider declared as "<package>.fileprovider". getUriForFile
    // throws IllegalArgumentException for a file outside its configured paths.
    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
    try {
        // The read grant lets the viewer app open the content uri without storage access of its
        // own.
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (e: ActivityNotFoundException) {
        toastError("没有能打开该文件的应用")
    }
}

// ---- 录音 ----

/** 语音键（草稿为空时的发送键）：开关录音面板。 */
internal fun ChatActivity.toggleVoicePanel() {
    // Only the panel's visibility flips here; recording state is untouched.
    val panel = findViewById<View>(R.id.panel_voice)
    panel.visibility = if (panel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
}

private fun ChatActivity.startRecording() {
    // Playback is stopped and any earlier draft is thrown away, so at most one draft recording
    // file exists.
    stopPlaying()
    discardRecording()
    // cam- 前缀：回前台时随相机临时文件一起清掉
    val f = File(cacheDir, "cam-voice-${UUID.randomUUID()}.m4a")
    @Suppress("DEPRECATION")
    val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else MediaRecorder()
    try {
        // MediaRecorder needs this order: source, format, encoder, output file, prepare, start.
        // Any failure releases the recorder, deletes the empty file and leaves voice unchanged.
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setOutputFile(f.path)
        r.prepare()
        r.start()
    } catch (e: Exception) {
        r.release()
        f.delete()
        LwHint.show(this, R.string.voice_record_failed, error = true)
        return
    }
    // Voice state is set only after start succeeds, so a non-null voice.recorder always means a
    // live recording.
    voice.recorder = r
    voice.file = f
    voice.startedAt = SystemClock.elapsedRealtime()
    findViewById<ImageView>(R.id.btn_voice_main).setImageResource(R.drawable.ic_voice_stop)
    val timer = findViewById<TextView>(R.id.text_voice_timer)
    // The runnable reposts itself every 200 ms on the timer view, showing elapsed time as m:ss,
    // until stopTicker removes it.
    val tick = object : Runnable {
        override fun run() {
            timer.text = clock(SystemClock.elapsedRealtime() - voice.startedAt)
            timer.postDelayed(this, 200)
        }
    }
    voice.ticker = tick
    // The first run paints 0:00 immediately instead of waiting 200 ms.
    tick.run()
}

/** 停止录音；不足 1 秒的不留。 */
private fun ChatActivity.stopRecording() {
    // This does nothing when not recording. voice.recorder is cleared before stopping.
    val r = voice.recorder ?: return
    voice.recorder = null
    // Duration comes from elapsedRealtime since start, not from the recorded file.
    voice.durationMs = SystemClock.elapsedRealtime() - voice.startedAt
    // MediaRecorder.stop throws when no valid audio was captured. The recorder is released either
    // way.
    val stopped = runCatching { r.stop() }.isSuccess
    r.release()
    stopTicker()
    findViewById<ImageView>(R.id.btn_voice_main).setImageResource(R.drawable.ic_voice_mic)
    findViewById<TextView>(R.id.text_voice_timer).text = clock(voice.durationMs)
    // A failed stop, or under 1000 ms (e.g. 850 ms shows voice_too_short), discards the draft.
    // Otherwise the file stays ready to preview or send.
    when {
        !stopped -> { discardRecording(); LwHint.show(this, R.string.voice_record_failed, error = true) }
        voice.durationMs < 1000 -> { discardRecording(); LwHint.show(this, R.string.voice_too_short) }
    }
}

private fun ChatActivity.stopTicker() {
    // Callbacks are removed from the same view the runnable posts to, which ends the loop.
    voice.ticker?.let { findViewById<View>(R.id.text_voice_timer).removeCallbacks(it) }
    voice.ticker = null
}

/** 丢掉录音（录音中则先停）。 */
private fun ChatActivity.discardRecording() {
    // stop may throw when nothing was recorded; that is ignored because the take is discarded
    // anyway.
    voice.recorder?.let { runCatching { it.stop() }; it.release() }
    voice.recorder = null
    stopTicker()
    // Only the draft preview is stopped; a voice bubble that is playing keeps playing.
    if (voice.player != null && voice.playingKey.isEmpty()) stopPlaying()
    voice.file?.delete()
    voice.file = null
    voice.durationMs = 0
    findViewById<TextView>(R.id.text_voice_timer).text = ""
}

/** 发出录好的语音：postFile 上传（带时长），再按 send_voice 提交；本地副本进 Outbox，发出后不必再下载。 */
private fun ChatActivity.sendVoice() {
    val f = voice.file ?: return
    // The duration rounds to the nearest second: 1499 ms gives 1 and 1500 ms gives 2.
    val sec = ((voice.durationMs + 500) / 1000).toInt()
    if (voice.player != null && voice.playingKey.isEmpty()) stopPlaying()
    // Draft state is cleared before uploading, so a later discardRecording, which deletes only
    // voice.file, cannot remove this file.
    voice.file = null
    voice.durationMs = 0
    findViewById<TextView>(R.id.text_voice_timer).text = ""
    findViewById<View>(R.id.panel_voice).visibility = View.GONE
    // The whole recording is read into memory for ApiClient.postFile. A read failure aborts the
    // send with the record-failed hint.
    val bytes = try {
        f.readBytes()
    } catch (e: IOException) {
        LwHint.show(this, R.string.voice_record_failed, error = true)
        return
    }
    // The label looks like "[语音] 7″", using U+2033. It serves as both the upload bubble and the
    // queued send text.
    val label = "[语音] $sec\u2033"
    // Duration goes as a form field here and again in the send payload.
    upload(label, "", getString(R.string.voice_send_failed), { done ->
        ApiClient.postFile("/rt/app/upload/voice", token, mapOf("accountId" to accountId, "contactKey" to contactKey,
            "duration" to sec.toString()), bytes, "audio/mp4", "voice.m4a", done)
    }) { fileId ->
        val taskId = enqueueSend("voice", Sns.CAP_SEND_VOICE, JSONObject().put("fileId", fileId).put("duration", sec), label)
        // voiceDuration is set on the queue intent so sentMediaOf can fill in the duration on the
        // sent row.
        SendQueue.intentOf(taskId)?.voiceDuration = sec
        // The same cache file is handed to Outbox under the taskId; voice no longer tracks it.
        Outbox.put(taskId, "voice", f)
    }
}

/**
 * The time is in whole seconds, e.g. 125400 ms gives "2:05". Minutes are not capped.
 */
private fun clock(ms: Long): String = (ms / 1000).let { String.format(Locale.US, "%d:%02d", it / 60, it % 60) }

// ---- 播放与转文字 ----

/** 点语音气泡：在播的再点即停；未缓存先下载到 voice 缓存桶再播。 */
internal fun ChatActivity.playVoice(msgKey: String) {
    // Tapping the bubble that is playing stops it.
    if (voice.player != null && voice.playingKey == msgKey) {
        stopPlaying()
        return
    }
    // The cache key joins account and message key, so the same msgKey under two accounts uses two
    // files, owned by Session.cacheOwner.
    val f = MediaLoader.cacheFile(this, "voice", Session.cacheOwner(this), "$accountId|$msgKey")
    // An empty or missing file counts as not cached.
    if (f.length() > 0) {
        play(f, msgKey)
        return
    }
    // Account and message key are URL-encoded into the query string.
    fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    val req = Request.Builder().url("${ApiClient.BASE_URL}/rt/app/voice?accountId=${enc(accountId)}&msgKey=${enc(msgKey)}")
        .header("Authorization", "Bearer $token").build()
    // OkHttp runs these callbacks on its own threads; done() moves the result to the UI thread.
    ApiClient.http.newCall(req).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) = done(false)
        override fun onResponse(call: Call, response: Response) {
            // The body goes to a .part file that is renamed only when non-empty, so a partial
            // download never passes the length check above. Any exception counts as failure, and
            // use closes the response.
            val ok = response.use { r ->
                r.isSuccessful && runCatching {
                    val part = File(f.path + ".part")
                    part.writeBytes(r.body!!.bytes())
                    part.length() > 0 && part.renameTo(f)
                }.getOrDefault(false)
            }
            done(ok)
        }
        // Both the failure and the response paths end here, and nothing happens once the activity
        // is destroyed.
        fun done(ok: Boolean) = runOnUiThread {
            if (isDestroyed) return@runOnUiThread
            if (ok) play(f, msgKey) else LwHint.show(this@playVoice, R.string.voice_play_failed, error = true)
        }
    })
}

/** 播放 [f]（[msgKey] 空 = 试听），停掉之前在播的；播完复位。 */
private fun ChatActivity.play(f: File, msgKey: String) {
    // Only one player exists at a time; the previous player is released and the bubble highlight
    // is cleared.
    stopPlaying()
    val p = MediaPlayer()
    try {
        p.setDataSource(f.path)
        // On completion stopPlaying runs, which resets the key and the adapter's playing state.
        p.setOnCompletionListener { stopPlaying() }
        p.prepare()
        p.start()
    } catch (e: Exception) {
        p.release()
        LwHint.show(this, R.string.voice_play_failed, error = true)
        return
    }
    // Player and key are stored only after start succeeds, and the adapter is told which message
    // is playing.
    voice.player = p
    voice.playingKey = msgKey
    adapter.setPlayingVoice(msgKey)
}

private fun ChatActivity.stopPlaying() {
    // stop may throw in some player states; release always runs.
    voice.player?.let { runCatching { it.stop() }; it.release() }
    voice.player = null
    voice.playingKey = ""
    adapter.setPlayingVoice("")
}

/** 菜单"语音翻译"：转写（transcribeHttp，长读超时），VoicePopup 显示进行中，结果写进气泡。 */
internal fun ChatActivity.transcribeVoice(anchor: View, msgKey: String) {
    // The popup shows before the request and is dismissed on any reply, even after destroy.
    VoicePopup.show(anchor, getString(R.string.voice_translating), null)
    val body = JSONObject().put("accountId", accountId).put("contactKey", contactKey).put("msgKey", msgKey)
    ApiClient.postJsonWithStatus("/rt/app/voice/transcribe", body, token, ApiClient.transcribeHttp) { ok, _, json, error ->
        runOnUiThread {
            VoicePopup.dismiss()
            if (isDestroyed) return@runOnUiThread
            // On success the text and translation are written into the message's bubble. On
            // failure the server's error, if any, follows a full-width colon.
            if (ok && json != null) adapter.applyVoiceText(msgKey, cleanString(json, "text"), cleanString(json, "translated"))
            else toastError(getString(R.string.voice_translate_failed) + if (error.isNullOrEmpty()) "" else "：$error")
        }
    }
}
