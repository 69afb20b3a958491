/*
 * Extension functions on ChatActivity that do the media viewer's image work off the main thread.
 * One renders an OCR-translated bitmap and another writes a bitmap into the shared gallery.
 * renderOcrAsync and saveImageToGallery both hand their work to ImageDisk.executor. saveToGallery
 * is the general helper behind the gallery save: it inserts a MediaStore row first, then streams
 * content into it, and deletes the row if the write does not succeed.
 */
package com.selrovel.scrm

import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.OutputStream
import org.json.JSONArray

// 看图/看视频（MediaViewer）用到的宿主页成员。

/** 译图绘制放后台线程，done 回到主线程；出错给 (null, 0)。 */
internal fun ChatActivity.renderOcrAsync(src: Bitmap, blocks: JSONArray, done: (Bitmap?, Int) -> Unit) {
    // Any exception from ImageOcr.render becomes a null pair, so the callback sees (null, 0) on
    // the UI thread.
    ImageDisk.executor.execute {
        val r = try { ImageOcr.render(src, blocks) } catch (e: Exception) { null }
        runOnUiThread { done(r?.first, r?.second ?: 0) }
    }
}

/** 存图到系统相册（MediaStore，Pictures/Selrovel），结果用提示条告知。 */
internal fun ChatActivity.saveImageToGallery(bmp: Bitmap) {
    ImageDisk.executor.execute {
        // The name comes from wall-clock millis, e.g. IMG_1700000000000.jpg, and the JPEG is
        // written at quality 95. The Boolean that compress returns becomes the write's success
        // flag.
        val ok = saveToGallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES,
            "IMG_${System.currentTimeMillis()}.jpg", "image/jpeg") { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        LwHint.show(this, if (ok) "已保存到手机相册" else "保存失败，请重试", error = !ok)
    }
}

/** 已收字节的百分比（0～100）；总量未知给 0。 */
internal fun ChatActivity.pctOf(received: Long, total: Long): Int =
    if (total <= 0) 0 else (received * 100 / total).toInt().coerceIn(0, 100)

/** 在 collection 里新建一项并写入；写不成把半截的项删掉。后台线程调用。 */
internal fun ChatActivity.saveToGallery(collection: Uri, dir: String, name: String, mime: String, write: (OutputStream) -> Boolean): Boolean {
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        put(MediaStore.MediaColumns.RELATIVE_PATH, "$dir/Selrovel")
    }
    // A throwing insert or a null uri returns false with nothing to clean up.
    val uri = try { contentResolver.insert(collection, values) } catch (e: Exception) { null } ?: return false
    // A null output stream makes ok false, because null == true is false. The stream is closed by
    // use before the result is checked.
    val ok = try { contentResolver.openOutputStream(uri)?.use { write(it) } == true } catch (e: Exception) { false }
    // Deleting the row stops a failed write from leaving an empty entry in the gallery. Errors
    // from the delete are ignored.
    if (!ok) try { contentResolver.delete(uri, null, null) } catch (_: Exception) {}
    return ok
}
