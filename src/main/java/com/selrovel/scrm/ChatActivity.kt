package com.selrovel.scrm

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

/** 单个聊天界面（界面本体后续补齐）；activeChatKey = 前台聊天的 "accountId|contactKey"，RtService 据此跳过通知。 */
class ChatActivity : AppCompatActivity() {
    companion object {
        @Volatile var activeChatKey: String? = null
    }

    /** 发送前预览网格里的一格。 */
    class PickedCell(cell: View, val thumb: ImageView, val play: View, val duration: TextView, val size: TextView, val over: TextView, val close: View) : RecyclerView.ViewHolder(cell)

    /** 选中待发的一张图或一段视频；max = 该平台的大小上限。 */
    class PickedMedia(val uri: Uri, val isVideo: Boolean, val size: Long, val max: Long, val tooBig: Boolean) {
        var thumb: Bitmap? = null
        var durationMs = -1L
        var queued = false
    }
}
