/*
 * Drives MediaViewer, the full-screen viewer opened over a ChatActivity, for pictures and videos
 * fetched from TestBackend's server. open() stores the start message, opens a chat screen and the
 * viewer on top of it. pageOf() waits for a page to be bound and casts it, menu() long-presses a
 * picture and taps a popup action, and lastSaved() reads back what was written to MediaStore.
 * Server files are keyed "account|msgKey": "|hd" adds a picture's original and "|cover" a video's
 * cover. The viewer still showing is closed after each test.
 */
package com.selrovel.scrm

import android.app.Application
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import android.widget.TextView
import com.selrovel.scrm.MediaViewer.ImagePage
import com.selrovel.scrm.MediaViewer.Item
import com.selrovel.scrm.MediaViewer.VideoPage
import com.selrovel.scrm.standin.pictureTexts
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class MediaViewerTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val srv get() = TestBackend.server

    @Before fun setUp() {
        TestBackend.host()
        TestBackend.logIn()
    }

    /**
     * shown is null when no viewer is open, and then nothing is closed.
     */
    @After fun closeViewer() { MediaViewer.shown?.close() }

    /**
     * A solid colour image; only its width matters, telling a 60-wide thumbnail from a 300-wide
     * original.
     */
    private fun png(w: Int, h: Int, color: Int): ByteArray {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** A media message of the chat, a ChatActivity on that chat and the viewer opened on [start]. */
    private fun open(acc: String, contact: String, start: String, items: List<Item>, type: String = "image"): MediaViewer {
        // The start message goes into the chat, with the given media type, before the chat screen
        // is built.
        srv.addMessage(acc, contact, JSONObject().put("msgKey", start).put("direction", "in").put("mediaType", type))
        val intent = Intent(app, ChatActivity::class.java).putExtra("accountId", acc)
            .putExtra("contactKey", contact).putExtra("contactTitle", "Viewer")
        val act = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        MediaViewer.open(act, acc, contact, "Viewer", items, start)
        return MediaViewer.shown!!
    }

    private fun <T> pageOf(v: MediaViewer, at: Int = 0): T {
        // Pages bind asynchronously. The cast is unchecked, so a wrong type only fails where the
        // caller uses the page.
        TestBackend.waitFor("page $at bound") { v.bound[at] != null }
        @Suppress("UNCHECKED_CAST") return v.bound[at] as T
    }

    /** Long-presses the picture and taps [label] in the menu. */
    private fun menu(page: ImagePage, label: String) {
        // The zoom view's long-press handler is called directly at (20, 20) instead of through
        // touch events.
        page.zoom.onLongPress!!(20f, 20f)
        val bar = shadowOf(app).latestPopupWindow.contentView as ViewGroup
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { (it as? TextView)?.text == label }.performClick()
    }

    /**
     * Assumes the zoom view holds a BitmapDrawable; anything else fails the cast.
     */
    private fun shown(page: ImagePage) = (page.zoom.drawable as BitmapDrawable).bitmap

    /** The bytes MediaStore holds for the newest item of [collection]; null when it has none (or its file is not written yet). */
    private fun lastSaved(collection: Uri): ByteArray? {
        // Sorting _ID descending makes the first row the newest item; an empty collection gives
        // null.
        val id = app.contentResolver.query(collection, arrayOf(MediaStore.MediaColumns._ID), null, null, "${MediaStore.MediaColumns._ID} DESC")
            ?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: return null
        // A row can exist before its file is written. Read errors become null so waitFor keeps
        // polling.
        return runCatching { app.contentResolver.openInputStream(ContentUris.withAppendedId(collection, id))?.use { it.readBytes() } }.getOrNull()
    }

    @Test fun pictureShowsThenItsHdOriginalAndSaves() {
        srv.files["wa1|vw-p1"] = png(60, 40, Color.RED)
        srv.files["wa1|vw-p1|hd"] = png(300, 200, Color.RED)
        // a quoted picture not among the items opens alone
        val v = open("wa1", "vw-c1", "vw-p1", listOf(Item("vw-x", true)))
        val page = pageOf<ImagePage>(v)
        TestBackend.waitFor("thumb") { page.thumb != null }
        // The thumbnail shows first (60 wide); then the original replaces it (300 wide) and the
        // hint hides.
        assertEquals(60, shown(page).width)
        TestBackend.waitFor("HD progress") { page.hint.text.toString() == app.getString(R.string.image_hd_loading_pct, 50) }
        TestBackend.waitFor("HD") { page.gotHd }
        assertEquals(300, shown(page).width)
        assertEquals(View.GONE, page.hint.visibility)

        menu(page, "下载图片")
        // The original is what gets saved: the saved image decodes to 300 wide.
        TestBackend.waitFor("saved") { lastSaved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.width } == 300 }
        TestBackend.waitFor("hint in the topmost window") {
            // The hint is looked for in the last global window, since the viewer's window sits
            // over the chat screen.
            WindowInspector.getGlobalWindowViews().last().findViewById<TextView>(R.id.lw_hint_text)?.text?.toString() == "已保存到手机相册"
        }
    }

    @Test fun translateDrawsTheBlocksAndShowOriginalBringsThePictureBack() {
        srv.files["wa1|vw-t1"] = png(200, 100, Color.WHITE)
        // Two text lines give two recognised blocks, which are checked below.
        pictureTexts["wa1|vw-t1"] = "SALE\nHello"
        val page = pageOf<ImagePage>(open("wa1", "vw-c2", "vw-t1", listOf(Item("vw-t1", false))))
        TestBackend.waitFor("HD") { page.gotHd }
        menu(page, "翻译")
        TestBackend.waitFor("translated") { page.showingTranslated }
        assertEquals(2, page.ocrBlocks!!.length())
        assertSame(page.translatedBmp, shown(page))
        // The translated picture is a new bitmap, leaving the source untouched for going back.
        assertNotSame(page.srcBitmap, page.translatedBmp)

        menu(page, "显示原图")
        assertFalse(page.showingTranslated)
        // Going back is immediate: the very same source bitmap is shown again.
        assertSame(page.srcBitmap, shown(page))
    }

    @Test fun translateFailureShowsItsHint() {
        // tg1's PC is offline: neither the original nor the recognition can be had
        srv.files["tg1|vw-t2"] = png(80, 80, Color.WHITE)
        val page = pageOf<ImagePage>(open("tg1", "vw-c3", "vw-t2", listOf(Item("vw-t2", false))))
        TestBackend.waitFor("HD failure") { page.hint.text.toString() == "电脑客户端不在线，取不到原文件" }
        menu(page, "翻译")
        TestBackend.waitFor("hint") { page.ocrHint.text.toString() == "电脑客户端不在线，取不到原图，无法翻译" }
        // After the failure no recognition stays pending and the picture is not marked translated.
        assertFalse(page.ocrInFlight)
        assertFalse(page.showingTranslated)
    }

    @Test fun videoFetchesPlaysSeeksAndSaves() {
        // 300,000 bytes, so the 50 percent progress hint has a chance to show during the fetch.
        srv.files["wa1|vw-v1"] = ByteArray(300_000) { it.toByte() }
        srv.files["wa1|vw-v1|cover"] = png(80, 60, Color.BLUE)
        val v = open("wa1", "vw-c4", "vw-v1", listOf(Item("vw-v1", true)), type = "video")
        val page = pageOf<VideoPage>(v)
        TestBackend.waitFor("cover") { page.cover.drawable != null }
        TestBackend.waitFor("progress") { page.hint.text.toString() == app.getString(R.string.video_fetching_pct, 50) }
        TestBackend.waitFor("video") { page.videoView != null }
        val vv: ShadowVideoView = shadowOf(page.videoView!!)
        // The video view plays a local file whose bytes equal the server's.
        assertTrue(java.io.File(vv.videoPath).readBytes().contentEquals(srv.files["wa1|vw-v1"]))

        // The shadow video view does not prepare on its own, so the test gives it a 65 s duration
        // and calls the prepared listener with a prepared player.
        vv.setDuration(65_000)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(vv.videoPath), ShadowMediaPlayer.MediaInfo(65_000, 0))
        vv.onPreparedListener.onPrepared(MediaPlayer().apply { setDataSource(vv.videoPath); prepare() })
        assertEquals(ShadowVideoView.START, vv.currentVideoState)
        assertEquals(View.VISIBLE to View.VISIBLE, page.posText.visibility to page.durText.visibility)
        // 65,000 ms is shown as minutes:seconds, "1:05".
        assertEquals("1:05", page.durText.text.toString())
        val sb = page.seekBar
        // A drag is simulated: start tracking, move to 30,000 ms, release. The player must then
        // sit at 30 s and show "0:30".
        shadowOf(sb).onSeekBarChangeListener.apply {
            onStartTrackingTouch(sb); onProgressChanged(sb, 30_000, true); onStopTrackingTouch(sb)
        }
        assertEquals(30_000, page.videoView!!.currentPosition)
        assertEquals("0:30", page.posText.text.toString())

        (page.dlIcon.parent as View).performClick()
        TestBackend.waitFor("saved") { !page.saving }
        assertArrayEquals(srv.files["wa1|vw-v1"], lastSaved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI))

        // back closes the viewer and stops the player
        ShadowDialog.getLatestDialog().onBackPressed()
        TestBackend.waitFor("closed") { v.closed }
        // Closing the viewer is expected to stop playback.
        assertEquals(ShadowVideoView.STOP, vv.currentVideoState)
    }
}
