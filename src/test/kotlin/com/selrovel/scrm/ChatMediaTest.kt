/*
 * Robolectric tests of media sending in ChatActivity: picked pictures with a size limit, the
 * CameraActivity photo, video and album paths, the camera without permission, the quick-media
 * library and the retry of a failed upload. Helpers open a wa1 chat with realtime on, write cache
 * files of given sizes, and read the preview bottom sheet by child position, so a change in the
 * sheet's child order breaks sheet() and sheetSend(). cameras() registers a back and a front
 * camera and an H.264 encoder through Robolectric shadows so CameraX can bind. Uploads are checked
 * by comparing a local file's bytes with what the server stored under "wa1|msgKey".
 */
package com.selrovel.scrm

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.util.Size
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrovel.scrm.standin.StandInBackend
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ChatMediaTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val server get() = TestBackend.server

    @Before fun host() { TestBackend.host() }

    @After fun stopRealtime() { RtHub.stop() }

    /** Logged in with the realtime link up; a chat [key] of wa1 open on screen. */
    private fun open(key: String): ChatActivity {
        // Each call logs in again and adds the chat while holding the chat list's lock.
        TestBackend.logIn(realtime = true)
        synchronized(server.chats) { server.chats += StandInBackend.Chat("wa1", key, "Kim") }
        return Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java)
            .putExtra("accountId", "wa1").putExtra("contactKey", key).putExtra("contactTitle", "Kim")
            .putExtra("sns", "whatsapp")).setup().get()
    }

    /** A file of [size] bytes that starts like a JPEG. */
    private fun file(name: String, size: Int): File = File(app.cacheDir, name).also { f ->
        RandomAccessFile(f, "rw").use { it.write(byteArrayOf(-1, -40, 1, 2, 3)); it.setLength(size.toLong()) }
    }

    private fun rows(key: String, type: String) = server.messagesOf("wa1", key).filter { it.optString("mediaType") == type }

    /** Waits until the server has [n] rows of [type] and the chat shows the last one. */
    private fun shown(a: ChatActivity, key: String, type: String, n: Int = 1): JSONObject {
        // Both must hold: the server stored exactly n rows of the type, and the adapter shows the
        // newest one's key.
        TestBackend.waitFor("$type shown") { rows(key, type).size == n && a.adapter.indexOfKey(rows(key, type).last().optString("msgKey")) >= 0 }
        return rows(key, type).last()
    }

    /** The preview sheet: title, notice, grid, footer (cancel, send). */
    private fun sheet() = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(com.google.android.material.R.id.design_bottom_sheet).getChildAt(0) as ViewGroup

    /**
     * Child 3 is the footer, and its child 1 is the send button.
     */
    private fun sheetSend() = (sheet().getChildAt(3) as ViewGroup).getChildAt(1) as TextView

    @Test fun pickedPicturesPreviewMarksTheBigOneAndSendOnlyTheOther() {
        val a = open("media-pick")
        a.findViewById<View>(R.id.btn_plus).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.panel_attach).visibility)
        a.findViewById<View>(R.id.btn_media).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        val small = file("media-small.jpg", 2048)
        // 17 MB is over the 16 MB limit named in the note, so this tile is marked and the send
        // button counts only 1.
        val big = file("media-big.jpg", 17 shl 20)
        // Two items in one ClipData mirror a multi-select result.
        val clip = ClipData.newRawUri("", Uri.fromFile(small)).apply { addItem(ClipData.Item(Uri.fromFile(big))) }
        // Delivered as the result of the picker intent that btn_media started.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })

        val send = sheetSend()
        val grid = sheet().getChildAt(2) as RecyclerView
        // Tiles bind asynchronously, so the test waits for the holder at position 1.
        TestBackend.waitFor("tiles") { grid.findViewHolderForAdapterPosition(1) != null }
        assertEquals(2, grid.adapter!!.itemCount)
        val bigTile = grid.findViewHolderForAdapterPosition(1) as ChatActivity.PickedCell
        assertEquals(View.VISIBLE, bigTile.over.visibility)
        assertEquals(app.getString(R.string.media_too_large_tile, "17.0 MB"), bigTile.over.text.toString())
        assertEquals(app.getString(R.string.multi_img_send, 1), send.text.toString())
        assertEquals(app.getString(R.string.media_too_large_note, "16.0 MB"), (sheet().getChildAt(1) as TextView).text.toString())
        send.performClick()

        val row = shown(a, "media-pick", "image")
        // Only the small file's bytes arrive on the server.
        assertArrayEquals(small.readBytes(), server.files["wa1|${row.optString("msgKey")}"])
        // 发件箱的副本进了缓存：刚发的图不必再下载
        TestBackend.waitFor("outbox promoted") { MediaLoader.cacheFile(app, "media", Session.cacheOwner(app), "wa1|${row.optString("msgKey")}").exists() }
        assertTrue(!a.adapter.hasSendingPending())
    }

    /** A back and a front camera CameraX can bind (a full-level sensor, an H.264 encoder beside it), and leave to use them. */
    private fun cameras() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val sizes = StreamConfigurationMapBuilder.newBuilder()
        // the formats as the camera HAL names them: BLOB (JPEG), IMPLEMENTATION_DEFINED (PRIVATE), YCbCr_420_888
        for (format in intArrayOf(0x21, 0x22, 0x23)) for (w in intArrayOf(1280, 640, 320)) sizes.addOutputSize(format, Size(w, w * 9 / 16))
        val map = sizes.build()
        // The list index becomes the camera id: "0" is the back lens and "1" the front.
        listOf(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT).forEachIndexed { id, facing ->
            val c = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(c).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
                set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
                set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
                set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
                set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1280, 720))
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
            }
            shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("$id", c)
        }
        // An encoder for 1280×720 AVC that takes a surface as input, with the profile and level
        // given here.
        val avc = CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = 1; level = 0x200 }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true).setCapabilities(avc).build())
    }

    /** Taps the chat's camera button: the camera screen, once CameraX has bound it, the intent that started it and its controller. */
    private fun openCamera(a: ChatActivity): Triple<CameraActivity, Intent, ActivityController<CameraActivity>> {
        a.findViewById<View>(R.id.btn_camera).performClick()
        // The intent the chat started is kept so the camera's result can be fed back to that same
        // request.
        val start = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(CameraActivity::class.java.name, start.component?.className)
        // CameraActivity is built from that intent, so it sees the same extras.
        val camera = Robolectric.buildActivity(CameraActivity::class.java, start).setup()
        val cam = camera.get()
        // the switch to the other lens shows once the back camera is bound
        TestBackend.waitFor("camera bound") { cam.findViewById<View>(R.id.btn_camera_switch).visibility == View.VISIBLE }
        return Triple(cam, start, camera)
    }

    /** The bubble of the message [row], scrolled into view. */
    private fun holderOf(a: ChatActivity, row: JSONObject): MessagesAdapter.Holder {
        val pos = a.adapter.indexOfKey(row.optString("msgKey"))
        a.list.scrollToPosition(pos)
        TestBackend.waitFor("bubble") { a.list.findViewHolderForAdapterPosition(pos) != null }
        return a.list.findViewHolderForAdapterPosition(pos) as MessagesAdapter.Holder
    }

    // a phone's 9:16 screen: the preview's viewport crops no video frame (cropping needs GL, which the host lacks)
    @Config(qualifiers = "w360dp-h640dp")
    @Test fun theOpenedCameraSendsItsPhotoItsVideoAndItsAlbumPick() {
        cameras()
        val a = open("media-cam")
        val photo = file("cam-media-1.jpg", 4096)
        // no .mp4 in the name: the chat goes by the camera's EXTRA_IS_VIDEO
        val video = file("cam-media-2", 8192)
        DataSource.toDataSource(app, Uri.fromFile(video)).let {
            // A 12000 ms duration, shown as 0:12, and one 64×36 frame that becomes the cover.
            ShadowMediaMetadataRetriever.addMetadata(it, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000")
            ShadowMediaMetadataRetriever.addFrame(it, 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888))
        }
        // The photo and then the video each go through a fresh camera screen and preview sheet.
        for ((f, isVideo) in listOf(photo to false, video to true)) {
            val (cam, start, camera) = openCamera(a)
            // the host's camera delivers no frames: the capture is handed in as the shutter leaves it
            for ((name, value) in listOf("pendingFile" to f, "pendingIsVideo" to isVideo))
                // The private fields are set by reflection, so their names must match
                // CameraActivity's fields.
                CameraActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.set(cam, value)
            if (isVideo) {
                // the clip loops on the confirm screen while the camera is in the front, and not behind another app
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.absolutePath), ShadowMediaPlayer.MediaInfo(12000, 0))
                CameraActivity::class.java.getDeclaredMethod("showPreview").apply { isAccessible = true }.invoke(cam)
                // Announces a 360×640 surface texture to the preview's listener; the player starts
                // only once a surface exists.
                val surfaceShown = { cam.findViewById<TextureView>(R.id.preview_video).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 360, 640) }
                val looping = { (CameraActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(cam) as MediaPlayer?)
                    ?.let { shadowOf(it).state == ShadowMediaPlayer.State.STARTED } == true }
                surfaceShown()
                TestBackend.waitFor("looping") { looping() }
                // Pausing stops the loop; after resume, the surface must be announced again before
                // it loops.
                camera.pause()
                assertFalse(looping())
                camera.resume()
                surfaceShown()
                TestBackend.waitFor("looping again") { looping() }
            }
            cam.findViewById<View>(R.id.btn_camera_confirm).performClick()
            // The camera's result code and intent are passed back to the chat's pending request.
            shadowOf(a).receiveResult(start, shadowOf(cam).resultCode, shadowOf(cam).resultIntent)
            sheetSend().performClick()
        }
        assertArrayEquals(photo.readBytes(), server.files["wa1|${shown(a, "media-cam", "image").optString("msgKey")}"])
        val sent = shown(a, "media-cam", "video")
        assertArrayEquals(video.readBytes(), server.files["wa1|${sent.optString("msgKey")}"])
        // its bubble: the cover (the first frame, uploaded as the poster) and the length
        TestBackend.waitFor("cover") { holderOf(a, sent).image.drawable != null }
        // 12000 ms becomes 0:12 and 8192 bytes becomes 8 KB.
        assertEquals("0:12 · 8 KB", holderOf(a, sent).text.text.toString())

        // 相册：相机页里的多选
        val (cam, start) = openCamera(a)
        // The album button starts a picker from the camera screen itself.
        cam.findViewById<View>(R.id.btn_camera_album).performClick()
        val clip = file("media-clip.mp4", 8192)
        shadowOf(cam).receiveResult(shadowOf(cam).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().apply { clipData = ClipData.newRawUri("", Uri.fromFile(clip)) })
        // The picked clip makes the camera finish with it as the result.
        assertTrue(cam.isFinishing)
        shadowOf(a).receiveResult(start, shadowOf(cam).resultCode, shadowOf(cam).resultIntent)
        sheetSend().performClick()
        // The album clip is the second video row, so shown waits for n = 2.
        assertArrayEquals(clip.readBytes(), server.files["wa1|${shown(a, "media-cam", "video", 2).optString("msgKey")}"])
    }

    @Test fun cameraWithoutPermissionShowsTheBlockedPanel() {
        // Built without the camera permission granted, so it requests it; the denial below shows
        // the blocked panel.
        val cam = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val req = shadowOf(cam).lastRequestedPermission
        cam.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(View.VISIBLE, cam.findViewById<View>(R.id.camera_blocked).visibility)
        assertEquals(app.getString(R.string.camera_perm_denied), cam.findViewById<TextView>(R.id.text_camera_blocked).text.toString())
        assertEquals(View.VISIBLE, cam.findViewById<View>(R.id.btn_camera_settings).visibility)
        // The shutter stays disabled while the camera is blocked.
        assertTrue(!cam.findViewById<View>(R.id.btn_shutter).isEnabled)
    }

    @Test fun quickMediaListsFiltersAndSendsInPickOrder() {
        // Seeded once, under the list's lock, because the library persists on the server across
        // tests; an empty groupId means the item has no group.
        synchronized(server.quickMedia) {
            if (server.quickMedia.none { it.optString("id") == "qi_media1" }) {
                server.quickMediaGroups += JSONObject().put("id", "qmg-media").put("kind", "image").put("name", "促销").put("isSystem", false)
                server.quickMedia += JSONObject().put("id", "qi_media1").put("groupId", "qmg-media").put("title", "新品海报").put("fileName", "poster.jpg")
                server.quickMedia += JSONObject().put("id", "qi_media2").put("groupId", "").put("title", "价目表").put("fileName", "price.jpg")
                server.quickMedia += JSONObject().put("id", "qv_media3").put("groupId", "").put("title", "开箱").put("fileName", "unbox.mp4").put("durationSec", 12)
                server.quickMedia += JSONObject().put("id", "qf_media4").put("groupId", "").put("title", "报价单").put("fileName", "quote.pdf")
                // Each item's bytes are stored under "qm|id".
                listOf("qi_media1", "qi_media2").forEach { server.files["qm|$it"] = it.toByteArray() }
                server.files["qm|qv_media3"] = ByteArray(2048)
                server.files["qm|qf_media4"] = ByteArray(3072)
            }
        }
        val a = open("media-qm")
        a.findViewById<View>(R.id.btn_quick_media).performClick()
        val d = ShadowDialog.getLatestDialog()
        val list = d.findViewById<RecyclerView>(R.id.qm_list)
        // a picture or video cell shows the title, a file row the file's name
        fun titleOf(v: View) = (v.findViewById<TextView>(R.id.qm_title) ?: v.findViewById(R.id.qm_file_name)).text.toString()
        fun titles(): List<String> = (0 until list.childCount).map { titleOf(list.getChildAt(it)) }
        fun tap(title: String) = (0 until list.childCount).map { list.getChildAt(it) }.first { titleOf(it) == title }.performClick()
        // The dialog opens on pictures: two picture cells.
        TestBackend.waitFor("library") { list.childCount == 2 && list.getChildAt(0).findViewById<View>(R.id.qm_title) != null }
        assertEquals(listOf("新品海报", "价目表"), titles())
        // A search narrows the list to one item; the tap selects it, and clearing the search keeps
        // the selection.
        d.findViewById<EditText>(R.id.input_qm_search).setText("价目")
        TestBackend.waitFor("search") { titles() == listOf("价目表") }
        tap("价目表")
        d.findViewById<EditText>(R.id.input_qm_search).setText("")
        val tags = d.findViewById<ViewGroup>(R.id.qm_tags)
        (0 until tags.childCount).map { tags.getChildAt(it) as TextView }.first { it.text == "促销" }.performClick()
        TestBackend.waitFor("group") { titles() == listOf("新品海报") }
        // Switching to videos and then files keeps earlier selections, so three items end up
        // selected.
        d.findViewById<View>(R.id.btn_qm_video).performClick()
        TestBackend.waitFor("videos") { titles() == listOf("开箱") }
        tap("开箱")
        d.findViewById<View>(R.id.btn_qm_file).performClick()
        TestBackend.waitFor("files") { titles() == listOf("quote.pdf") }
        tap("quote.pdf")
        assertEquals(app.getString(R.string.quick_media_send, 3), d.findViewById<TextView>(R.id.btn_qm_send).text.toString())
        d.findViewById<View>(R.id.btn_qm_send).performClick()

        val video = shown(a, "media-qm", "video")
        val doc = shown(a, "media-qm", "document")
        val sent = server.messagesOf("wa1", "media-qm").map { it.optString("text") }
        // Items go out in pick order: the price-list picture, the video, then the file.
        assertEquals(listOf("[图片]", "[视频]", "[文件] quote.pdf"), sent)
        // The picture sent carries qi_media2's library bytes.
        assertArrayEquals("qi_media2".toByteArray(), server.files["wa1|${rows("media-qm", "image")[0].optString("msgKey")}"])
        // the bubbles show what the library told of the items: the video's length, the file's size
        assertEquals("0:12 · 2 KB", holderOf(a, video).text.text.toString())
        assertEquals("quote.pdf" to "3 KB", holderOf(a, doc).fileName.text.toString() to holderOf(a, doc).fileSize.text.toString())
    }

    @Test fun aFailedUploadShowsImageSendFailedAndRetries() {
        val a = open("media-fail")
        val chat = server.chat("wa1", "media-fail")!!
        chat.canCompose = false
        // Opens the preview sheet directly, without going through the picker.
        a.showMediaPreview(listOf(Uri.fromFile(file("media-f.jpg", 1024))))
        sheetSend().performClick()
        TestBackend.waitFor("failed") { SendQueue.pendingOf("wa1", "media-fail").any { it.state == "failed" } }
        // Exactly one queued entry remains, and its note starts with the image-send-failed text.
        val failed = SendQueue.pendingOf("wa1", "media-fail").single()
        assertTrue(failed.note.startsWith(app.getString(R.string.image_send_failed)))
        chat.canCompose = null
        // Position 0, because this chat has no other messages.
        fun bubble() = a.list.findViewHolderForAdapterPosition(0) as MessagesAdapter.Holder?
        TestBackend.waitFor("failed bubble") { bubble()?.meta?.text?.startsWith(app.getString(R.string.msg_send_retry)) == true }
        // Tapping the failed bubble retries, and success empties the send queue.
        bubble()!!.bubble.performClick()
        shown(a, "media-fail", "image")
        assertTrue(SendQueue.pendingOf("wa1", "media-fail").isEmpty())
    }
}
