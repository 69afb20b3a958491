package com.selrovel.scrm

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 全屏看图/看视频：ViewPager2 在聊天的图片、视频消息间左右翻页，页面全在代码里搭。
 * 图片页先显示缓存小图，当前页再拉高清原图；长按可翻译图中文字、显示原图、存相册。
 * 视频页显示封面，当前页拉取视频后播放，带进度条、时间和存相册。
 * 关闭（关闭键、返回键）即停掉所有拉取与播放。
 */
class MediaViewer private constructor(
    val act: ChatActivity,
    private val acc: String,
    private val contactKey: String,
    private val contactTitle: String,
    private val items: List<Item>,
    start: Int,
) {
    /** 聊天里一条图片或视频消息。 */
    class Item(val msgKey: String, val isVideo: Boolean)

    var closed = false
    val ui = Handler(Looper.getMainLooper())
    private val dialog = Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    private val pager = ViewPager2(act)
    private var current = start
    /** 已绑定的页：位置 → 页。 */
    internal val bound = HashMap<Int, Page>()

    init {
        pager.adapter = PageAdapter()
        pager.setCurrentItem(start, false)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                if (position == current) return
                bound[current]?.deactivate()
                current = position
                bound[position]?.activate()
            }
        })
        val root = FrameLayout(act).apply { setBackgroundColor(Color.BLACK) }
        root.addView(pager, FrameLayout.LayoutParams(MATCH, MATCH))
        root.addView(word(R.string.camera_close, R.drawable.ic_camera_close).apply {
            setOnClickListener { CloseViewerAction(this@MediaViewer)() }
        }, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP or Gravity.START).apply { setMargins(dp(6), dp(6), 0, 0) })
        dialog.setContentView(root)
        dialog.setOnDismissListener { close() }
        dialog.show()
    }

    fun close() {
        if (closed) return
        closed = true
        for (p in bound.values) { p.deactivate(); p.release() }
        bound.clear()
        ui.removeCallbacksAndMessages(null)
        if (shown === this) shown = null
        if (dialog.isShowing) dialog.dismiss()
    }

    /** 一页：gen 在每次（重新）绑定时加一，异步结果凭它丢弃过期的。 */
    abstract inner class Page(val root: FrameLayout) {
        var gen = 0
        var active = false
        var msgKey = ""
        abstract fun bind(key: String)
        abstract fun activate()
        abstract fun deactivate()
        open fun release() = Unit
    }

    inner class ImagePage(root: FrameLayout) : Page(root) {
        var gotHd = false
        var srcBitmap: Bitmap? = null
        var translatedBmp: Bitmap? = null
        var thumb: Bitmap? = null
        var ocrBlocks: JSONArray? = null
        var showingTranslated = false
        var ocrInFlight = false
        val zoom = ZoomImageView(act)
        val hint = label(13f)
        val ocrHint = label(14f)
        private var stopWatching: () -> Unit = StopWatchingNoop
        private val hideOcr = Runnable { ocrHint.visibility = View.GONE }

        init {
            root.addView(zoom, FrameLayout.LayoutParams(MATCH, MATCH))
            root.addView(hint, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dp(48) })
            root.addView(ocrHint, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
            zoom.onLongPress = ImageLongPressAction(this, root, this@MediaViewer)
            zoom.onTap = CloseViewerAction(this@MediaViewer)
        }

        override fun bind(key: String) {
            gen++; msgKey = key
            gotHd = false; srcBitmap = null; translatedBmp = null; thumb = null
            ocrBlocks = null; showingTranslated = false; ocrInFlight = false
            zoom.setImageDrawable(null); hint.visibility = View.GONE; hideOcrHint()
            loadSmall(key, BindThumbHandler(this@MediaViewer, gen, this))
        }

        override fun activate() {
            active = true; ocrInFlight = false
            hint.text = act.getString(R.string.image_hd_loading_pct, 0); hint.visibility = View.VISIBLE
            stopWatching = MediaFetch.watch(act, MediaFetch.Kind.IMAGE_HD, acc, msgKey, contactKey, contactTitle,
                watcher = HdFetchUpdateHandler(this@MediaViewer, gen, this, msgKey))
        }

        override fun deactivate() {
            active = false; ocrInFlight = false
            stopWatching(); stopWatching = StopWatchingNoop
        }

        /** 高清原图已在缓存：后台解码后换上。 */
        fun applyHd(msgKey: String) {
            val g = gen
            val file = MediaLoader.cacheFile(act, "media", Session.cacheOwner(act), "$acc|$msgKey|hd")
            ImageDisk.executor.execute {
                val bmp = decode(file.absolutePath, 2048)
                ui.post { if (bmp != null) ApplyHdBitmapHandler(this@MediaViewer, g, this)(bmp) else if (g == gen) hintFail(null) }
            }
        }

        /** 原图取不到：换成失败说明（超时等没有说明时用通用的）。 */
        fun hintFail(message: String?) {
            hint.text = message ?: "原图加载失败，请稍后再试"; hint.visibility = View.VISIBLE
        }

        fun showOcrHint(text: String, ms: Int) {
            ocrHint.text = text; ocrHint.visibility = View.VISIBLE
            ui.removeCallbacks(hideOcr); ui.postDelayed(hideOcr, ms.toLong())
        }

        fun hideOcrHint() { ui.removeCallbacks(hideOcr); ocrHint.visibility = View.GONE }

        /** 识别图中文字（服务端取原图识别并译成中文）。 */
        fun requestOcr() {
            ocrInFlight = true
            showOcrHint("正在识别图中文字…", 70_000)
            val body = JSONObject().put("accountId", acc).put("msgKey", msgKey)
                .put("chatRef", JSONObject().put("contactKey", contactKey).put("contactTitle", contactTitle))
            ApiClient.postJsonWithStatus("/rt/app/image/ocr", body, Session.token(act), ApiClient.imageOcrHttp,
                RequestOcrCallback(this@MediaViewer, gen, this))
        }

        fun applyTranslated() {
            val src = srcBitmap ?: return
            act.renderOcrAsync(src, ocrBlocks!!, ApplyTranslatedCallback(this@MediaViewer, gen, this, src))
        }
    }

    inner class VideoPage(root: FrameLayout) : Page(root) {
        val cover = ImageView(act)
        var videoView: VideoView? = null
        var player: MediaPlayer? = null
        var prepared = false
        var ended = false
        var seeking = false
        var saving = false
        val hint = label(13f)
        val bar = LinearLayout(act)
        val playBtn = ImageView(act)
        /** 播放键上的字，随暂停 / 继续换。 */
        val playWord = word(R.string.voice_resume, 0)
        val posText = label(12f)
        val durText = label(12f)
        val seekBar = SeekBar(act)
        val dlIcon: View = word(R.string.dialog_save, R.drawable.ic_video_download, Color.WHITE)
        val dlSpin: View = ProgressBar(act)
        val autoHide = Runnable { if (!seeking) bar.visibility = View.GONE }
        private var file: File? = null
        private var stopFetch: () -> Unit = DeactivateNoop
        private val tick = object : Runnable {
            override fun run() {
                val v = videoView ?: return
                if (prepared && !seeking) { seekBar.progress = v.currentPosition; posText.text = clock(v.currentPosition) }
                ui.postDelayed(this, 500)
            }
        }

        init {
            cover.scaleType = ImageView.ScaleType.FIT_CENTER
            root.addView(cover, FrameLayout.LayoutParams(MATCH, MATCH))
            root.addView(hint, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
            seekBar.progressDrawable = act.getDrawable(R.drawable.bg_video_seek)
            seekBar.thumb = act.getDrawable(R.drawable.bg_video_seek_thumb)
            seekBar.setOnSeekBarChangeListener(VideoSeekBarListener(this, this@MediaViewer))
            playBtn.setOnClickListener { togglePlay() }
            val dl = FrameLayout(act).apply {
                addView(dlIcon, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER))
                addView(dlSpin, FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
                setOnClickListener { save() }
            }
            bar.gravity = Gravity.CENTER_VERTICAL
            bar.setPadding(dp(8), dp(8), dp(8), dp(24))
            bar.addView(FrameLayout(act).apply {
                addView(playBtn, FrameLayout.LayoutParams(MATCH, MATCH))
                addView(playWord, FrameLayout.LayoutParams(MATCH, MATCH))
            }, LinearLayout.LayoutParams(dp(40), dp(40)))
            bar.addView(posText)
            bar.addView(seekBar, LinearLayout.LayoutParams(0, WRAP, 1f))
            bar.addView(durText)
            bar.addView(dl, LinearLayout.LayoutParams(dp(44), dp(44)))
            root.addView(bar, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM))
            root.setOnClickListener { if (bar.visibility == View.VISIBLE) bar.visibility = View.GONE else showBar(videoView?.isPlaying == true) }
        }

        override fun bind(key: String) {
            gen++; msgKey = key
            release()
            cover.setImageDrawable(null); cover.visibility = View.VISIBLE
            hint.visibility = View.GONE; bar.visibility = View.GONE
            saving = false; dlSpin.visibility = View.GONE; dlIcon.visibility = View.VISIBLE
            loadSmall(key, BindCoverHandler(this@MediaViewer, gen, this))
        }

        override fun activate() {
            active = true
            if (videoView != null) { showBar(false); return }
            hint.text = act.getString(R.string.video_fetching); hint.visibility = View.VISIBLE
            val g = gen
            stopFetch = MediaFetch.watch(act, MediaFetch.Kind.VIDEO, acc, msgKey, contactKey, contactTitle) { onFetch(g, it) }
        }

        override fun deactivate() {
            active = false
            stopFetch(); stopFetch = DeactivateNoop
            videoView?.pause()
            ui.removeCallbacks(tick); ui.removeCallbacks(autoHide)
        }

        override fun release() {
            videoView?.let { it.stopPlayback(); root.removeView(it) }
            videoView = null; player = null; prepared = false; ended = false; file = null
        }

        private fun onFetch(g: Int, u: MediaFetch.Update) {
            if (closed || g != gen || !active) return
            hint.text = when (u) {
                is MediaFetch.Update.Queued -> act.getString(R.string.video_queue_position, u.position)
                is MediaFetch.Update.Fetching -> act.getString(R.string.video_fetching)
                is MediaFetch.Update.FetchingBytes -> act.getString(R.string.video_fetching_pct, act.pctOf(u.received, u.total))
                is MediaFetch.Update.Loading -> act.getString(R.string.video_downloading_pct, 0)
                is MediaFetch.Update.LoadingPct -> act.getString(R.string.video_downloading_pct, u.pct)
                is MediaFetch.Update.Ready -> { play(u.file); return }
                is MediaFetch.Update.Failed -> {
                    if (u.cancelled) { hint.visibility = View.GONE; return }
                    u.message ?: "视频获取失败，请稍后重试"
                }
            }
            hint.visibility = View.VISIBLE
        }

        private fun play(f: File) {
            file = f; hint.visibility = View.GONE
            val v = VideoView(act)
            root.addView(v, 1, FrameLayout.LayoutParams(MATCH, MATCH, Gravity.CENTER))
            videoView = v
            v.setOnPreparedListener { mp ->
                if (videoView !== v) return@setOnPreparedListener
                player = mp; prepared = true
                seekBar.max = v.duration; durText.text = clock(v.duration)
                posText.text = clock(v.currentPosition)
                posText.visibility = View.VISIBLE; durText.visibility = View.VISIBLE
                cover.visibility = View.GONE
                if (active) { v.start(); showBar(true); ui.removeCallbacks(tick); ui.post(tick) }
            }
            v.setOnCompletionListener { ended = true; showBar(false) }
            v.setOnErrorListener { _, _, _ ->
                hint.text = act.getString(R.string.video_play_failed); hint.visibility = View.VISIBLE; true
            }
            v.setVideoPath(f.absolutePath)
        }

        private fun togglePlay() {
            val v = videoView ?: return
            if (!prepared) return
            if (v.isPlaying) v.pause()
            else {
                if (ended) { ended = false; v.seekTo(0) }
                v.start(); ui.removeCallbacks(tick); ui.post(tick)
            }
            showBar(v.isPlaying)
        }

        /** 显示控制条；播放中 3 秒后自动收起（拖动进度条时不收）。 */
        fun showBar(playing: Boolean) {
            bar.visibility = View.VISIBLE
            playBtn.setImageResource(if (playing) R.drawable.ic_video_pause else R.drawable.ic_play_white)
            playWord.setText(if (playing) R.string.voice_pause else R.string.voice_resume)
            ui.removeCallbacks(autoHide)
            if (playing && !seeking) ui.postDelayed(autoHide, 3_000)
        }

        fun clock(ms: Int): String { val s = ms / 1000; return "%d:%02d".format(s / 60, s % 60) }

        /** 把已取回的视频拷进系统相册。 */
        private fun save() {
            if (saving) return
            val f = file ?: run { LwHint.show(act, "视频还在加载，稍后再试"); return }
            saving = true; dlSpin.visibility = View.VISIBLE; dlIcon.visibility = View.GONE
            val g = gen
            ImageDisk.executor.execute {
                val ok = act.saveToGallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES,
                    "VID_${System.currentTimeMillis()}.mp4", "video/mp4") { out -> f.inputStream().use { it.copyTo(out) }; true }
                ui.post { VideoSaveResultHandler(g, this, this@MediaViewer)(ok) }
            }
        }
    }

    private inner class PageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size
        override fun getItemViewType(position: Int) = if (items[position].isVideo) 1 else 0
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val root = FrameLayout(act).apply { layoutParams = ViewGroup.LayoutParams(MATCH, MATCH) }
            val page = if (viewType == 1) VideoPage(root) else ImagePage(root)
            root.tag = page
            return object : RecyclerView.ViewHolder(root) {}
        }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val page = holder.itemView.tag as Page
            if (page.active) page.deactivate()
            bound.values.remove(page)
            page.bind(items[position].msgKey)
            bound[position] = page
            if (position == current && !closed) page.activate()
        }
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            val page = holder.itemView.tag as Page
            page.deactivate(); page.release()
            bound.values.remove(page)
        }
    }

    /** 后台取缓存小图（没有就拉 /media），解码后在主线程交给 done。 */
    private fun loadSmall(key: String, done: (Bitmap) -> Unit) {
        val url = MediaLoader.thumbUrl(acc, key)
        ImageDisk.executor.execute {
            MediaLoader.bytesCached(act, url, "$acc|$key")
            val bmp = decode(MediaLoader.cacheFile(act, "media", Session.cacheOwner(act), "$acc|$key").absolutePath, 1080)
            if (bmp != null) ui.post { done(bmp) }
        }
    }

    private fun label(size: Float) = TextView(act).apply {
        setTextColor(Color.WHITE); textSize = size; visibility = View.GONE
        setShadowLayer(4f, 0f, 1f, Color.BLACK); setPadding(dp(8), dp(4), dp(8), dp(4))
    }

    /** 按键上的字，压在图 [bg] 上（0 = 不带底）；字色 [ink] 与图的颜色对比分明。 */
    private fun word(text: Int, bg: Int, ink: Int = Color.BLACK) = TextView(act).apply {
        setText(text); gravity = Gravity.CENTER; textSize = 12f
        setTextColor(ink)
        if (bg != 0) setBackgroundResource(bg)
    }

    private fun dp(v: Int) = (v * act.resources.displayMetrics.density).toInt()

    companion object {
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

        /** 正在显示的看图器；同一时间只开一个，再打开时先关旧的。 */
        internal var shown: MediaViewer? = null

        /** 聊天页点开图片/视频：在 items 上从 startKey 那一项开始看；startKey 不在列表里（引用里的缩略图）就只看这一项。 */
        fun open(act: ChatActivity, accountId: String, contactKey: String, contactTitle: String, items: List<Item>, startKey: String) {
            if (act.isFinishing || act.isDestroyed) return
            shown?.close()
            var list = items
            var at = items.indexOfFirst { it.msgKey == startKey }
            if (at < 0) { list = listOf(Item(startKey, false)); at = 0 }
            shown = MediaViewer(act, accountId, contactKey, contactTitle, list, at)
        }

        /** 按长边不超过 maxSide 以 2 的幂降采样解码；不是图给 null。 */
        private fun decode(path: String, maxSide: Int): Bitmap? {
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, o)
            if (o.outWidth <= 0 || o.outHeight <= 0) return null
            var sample = 1
            while (maxOf(o.outWidth, o.outHeight) / sample > maxSide) sample *= 2
            return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }
}
