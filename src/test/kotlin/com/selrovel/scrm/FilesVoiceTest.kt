/*
 * Tests ChatActivity's file sending, document opening, and voice recording, playback and
 * transcription, against TestBackend's server with a realtime login for each test. open() creates
 * a chat, seeds its history and waits for the first row. holder() scrolls a row into view and
 * returns its bound view holder, and sentRow() finds what the server stored for an outgoing media
 * type. Picked files reach the activity as FileProvider URIs on AUTH. Fetched or sent media is
 * read back from MediaLoader.cacheFile paths, which are keyed by media kind, cache owner and
 * "account|msgKey". ShadowMediaPlayer reports every source as 1000 ms long with no prepare delay,
 * so playback can start without real audio.
 */
package com.selrovel.scrm

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class FilesVoiceTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val server get() = TestBackend.server
    /**
     * Must match the provider authority; the viewer intent's URI is compared against URIs built
     * with it.
     */
    private val AUTH = "com.selrovel.scrm.fileprovider"

    @Before fun host() {
        TestBackend.host()
        // FileProvider keeps an authority's roots in a static cache, and each test has new app directories
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // realtime = true also brings up the link that delivers sent rows back to the chat.
        TestBackend.logIn(realtime = true)
    }

    @After fun stopRealtime() { RtHub.stop() }

    /** Opens chat [key] of wa1 holding [rows] (first row "hi" when none). */
    private fun open(key: String, vararg rows: JSONObject): ChatActivity {
        // Nothing checks for an existing chat; each test passes its own key.
        synchronized(server.chats) { server.chats += com.selrovel.scrm.standin.StandInBackend.Chat("wa1", key, "Kim") }
        (if (rows.isEmpty()) arrayOf(JSONObject().put("text", "hi")) else rows).forEachIndexed { i, r ->
            server.addMessage("wa1", key, r.put("msgKey", "$key-$i").put("direction", r.optString("direction", "in")))
        }
        val a = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java)
            .putExtra("accountId", "wa1").putExtra("contactKey", key).putExtra("contactTitle", "Kim")
            .putExtra("sns", "whatsapp")).setup().get()
        // History arrives asynchronously, so the chat is usable only once row 0 is in the adapter.
        TestBackend.waitFor("history") { a.adapter.indexOfKey("$key-0") >= 0 }
        return a
    }

    private fun holder(a: ChatActivity, msgKey: String): MessagesAdapter.Holder {
        val pos = a.adapter.indexOfKey(msgKey)
        // RecyclerView binds a row only after it scrolls into view and is laid out, hence the wait
        // before reading the holder.
        a.list.scrollToPosition(pos)
        TestBackend.waitFor("row $msgKey") { a.list.findViewHolderForAdapterPosition(pos) != null }
        return a.list.findViewHolderForAdapterPosition(pos) as MessagesAdapter.Holder
    }

    private fun hint(a: Activity) = a.findViewById<TextView>(R.id.lw_hint_text)?.text?.toString()

    /**
     * The first server message with that media type, or null when none has been stored yet.
     */
    private fun sentRow(key: String, mediaType: String) =
        server.messagesOf("wa1", key).firstOrNull { it.optString("mediaType") == mediaType }

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    private fun pickFile(a: ChatActivity, f: File) {
        click(a, R.id.btn_file)
        // The file key must have started an ACTION_OPEN_DOCUMENT request for a result; it is
        // answered here with the file's provider URI.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        val uri = FileProvider.getUriForFile(app, AUTH, f)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun aPickedFileUploadsAndShowsAsADocumentBubbleWithNameAndSize() {
        val a = open("fv-f")
        // setLength makes the file (100 << 20) + 1 = 104,857,601 bytes, one byte over 100 MiB,
        // without writing any data; this size is expected to be refused.
        val big = File(app.cacheDir, "big.zip").also { RandomAccessFile(it, "rw").use { f -> f.setLength((100L shl 20) + 1) } }
        pickFile(a, big)
        assertEquals(app.getString(R.string.file_too_large), hint(a))
        assertFalse(a.adapter.hasSendingPending())

        // 3000 bytes is expected to show as "3 KB" in the bubble.
        pickFile(a, File(app.cacheDir, "report.pdf").also { it.writeBytes(ByteArray(3000) { 7 }) })
        assertTrue(a.adapter.hasSendingPending())
        // Elvis binds tighter than >=, so a row not yet stored counts as −1. The condition turns
        // true once the stored message's key is in the adapter.
        TestBackend.waitFor("sent") { sentRow("fv-f", "document")?.let { a.adapter.indexOfKey(it.optString("msgKey")) } ?: -1 >= 0 }
        val h = holder(a, sentRow("fv-f", "document")!!.optString("msgKey"))
        assertEquals(View.VISIBLE, h.fileWrap.visibility)
        assertEquals("report.pdf" to "3 KB", h.fileName.text.toString() to h.fileSize.text.toString())
        // Once the server's row replaces it, no sending row is left.
        assertFalse(a.adapter.hasSendingPending())
    }

    @Test fun aDocumentTapShowsProgressThenViewsTheFileAndAFailedFetchShowsTheReason() {
        val doc = JSONObject().put("mediaType", "document").put("fileName", "price.csv").put("size", 8)
        val a = open("fv-d", doc, JSONObject(doc.toString()))
        // Only row 0 has bytes on the server, so fetching row 1 fails.
        server.files["wa1|fv-d-0"] = "a,b\n1,2\n".toByteArray()
        holder(a, "fv-d-0").fileWrap.performClick()
        // The 50 percent hint must show while the fetch is still partly done.
        TestBackend.waitFor("half fetched") { hint(a) == app.getString(R.string.doc_fetching_pct, 50) }
        var view: Intent? = null
        // The viewer starts only after the fetch ends, so the test polls for the started activity.
        TestBackend.waitFor("viewer") { view = shadowOf(a).nextStartedActivity; view != null }
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        // Without the read grant the viewing app could not open the provider URI.
        assertTrue(view!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The fetched document is kept under the "doc" kind and served from there through
        // FileProvider.
        val file = MediaLoader.cacheFile(app, "doc", Session.cacheOwner(app), "wa1|fv-d-0")
        assertEquals(FileProvider.getUriForFile(app, AUTH, file), view!!.data)
        assertEquals("a,b\n1,2\n", file.readText())

        holder(a, "fv-d-1").fileWrap.performClick()
        // The reason is the failing fetch's message, shown as a hint, and no viewer is started.
        TestBackend.waitFor("reason") { hint(a) == "手机上已找不到这个文件" }
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun aRecordedVoiceIsSentAndItsBubblePlays() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = open("fv-v")
        click(a, R.id.btn_send) // empty draft: the voice key
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.panel_voice).visibility)
        click(a, R.id.btn_voice_main)
        a.voice.file!!.writeText("hello there") // what the microphone heard
        // 3.2 s of idling shows as "0:03": the timer counts whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200))
        assertEquals("0:03", a.findViewById<TextView>(R.id.text_voice_timer).text.toString())
        click(a, R.id.btn_voice_main)
        click(a, R.id.btn_voice_send)
        TestBackend.waitFor("sent") { sentRow("fv-v", "audio")?.let { a.adapter.indexOfKey(it.optString("msgKey")) } ?: -1 >= 0 }
        val row = sentRow("fv-v", "audio")!!
        // The stored duration matches the timer's whole seconds.
        assertEquals(3, row.optInt("duration"))
        assertEquals("hello there", String(server.files["wa1|" + row.optString("msgKey")]!!))
        val cached = MediaLoader.cacheFile(app, "voice", Session.cacheOwner(app), "wa1|" + row.optString("msgKey"))
        // The sent recording is copied into the voice cache, so replaying it later needs no fetch.
        TestBackend.waitFor("kept from the outbox") { cached.length() > 0 }

        val h = holder(a, row.optString("msgKey"))
        // The bubble shows the seconds followed by a double prime.
        assertTrue(h.voiceDuration.text.contains("3\u2033"))
        h.voiceWrap.performClick()
        assertTrue(a.voice.player!!.isPlaying)
        // playingKey ties the player to the bubble that started it.
        assertEquals(row.optString("msgKey"), a.voice.playingKey)
    }

    @Test fun anUncachedVoiceIsFetchedToPlayAndTranscribingPutsTextAndTranslationUnderIt() {
        // The row's own text is expected to be replaced by the transcript (checked at the end).
        val a = open("fv-t", JSONObject().put("mediaType", "audio").put("duration", 2).put("text", "[语音]"))
        server.files["wa1|fv-t-0"] = "你好 世界".toByteArray()
        holder(a, "fv-t-0").voiceWrap.performClick()
        // This row has no cached file, so playback starts only after the fetch.
        TestBackend.waitFor("playing") { a.voice.player?.isPlaying == true }

        holder(a, "fv-t-0").bubble.performLongClick()
        // The long press opens a popup action bar; the action is found by its label.
        val bar = shadowOf(app).latestPopupWindow.contentView as ViewGroup
        (0 until bar.childCount).map { bar.getChildAt(it) }
            .first { (it as? TextView)?.text == app.getString(R.string.voice_translate_action) }.performClick()
        // While the request runs, the popup is replaced by a single "translating" text.
        assertEquals(app.getString(R.string.voice_translating), (shadowOf(app).latestPopupWindow.contentView as TextView).text)
        TestBackend.waitFor("transcript") { holder(a, "fv-t-0").translated.text.toString() == "[zh] 你好 世界" }
        assertEquals("你好 世界", holder(a, "fv-t-0").text.text.toString())
    }

    @Test fun aDeniedMicrophoneAndATooShortRecordingSendNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val a = open("fv-s")
        click(a, R.id.btn_voice_main)
        val ask = shadowOf(a).lastRequestedPermission
        // The system's answer is simulated as a denial of the request the activity made.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.voice_perm_denied), hint(a))
        assertNull(a.voice.recorder)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click(a, R.id.btn_voice_main)
        val f = a.voice.file!!
        // 500 ms of recording is too short: on stop the file is deleted and nothing is queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        click(a, R.id.btn_voice_main)
        assertEquals(app.getString(R.string.voice_too_short), hint(a))
        assertFalse(f.exists())
        click(a, R.id.btn_voice_send)
        assertFalse(a.adapter.hasSendingPending())
    }
}
