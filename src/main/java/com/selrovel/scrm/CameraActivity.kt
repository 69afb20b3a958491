/*
 * Runs a full-screen CameraX capture screen that returns either one captured file or a list of
 * picked gallery items to its caller. The CAMERA permission result leads to openCamera, which
 * waits for the provider and then, after layout, calls bind to attach preview, photo and video use
 * cases to the activity lifecycle. The shutter touch listener chooses the path: a tap calls
 * takePhoto, while a held press fires holdRunnable, then startRecording and the tick loop, and
 * then stopRecording. The image-saved callback or the recording's Finalize event sets pendingFile
 * and pendingIsVideo, and showPreview switches the same page to the confirm row. The recording
 * field is shared state that hides the album and switch buttons and is stopped in onPause.
 */
package com.selrovel.scrm

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ext.SdkExtensions
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.MirrorMode
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import java.io.File
import kotlin.math.max

/** 相机页。单击拍照;长按起录像,最长 30s 自停,录像中上拖调焦。
 *
 *  CameraX 的 Preview/Image/Video 三 UseCase 一次绑定;照片/视频落缓存目录,
 *  拍完后在同一页切预览(TextureView 播放或首帧静帧),确认后返回路径。 */
class CameraActivity : AppCompatActivity() {

    companion object {
        /** 返回 Intent extra:缓存文件绝对路径(照片 jpg / 视频 mp4)。 */
        const val EXTRA_PATH = "path"
        /**
         * Boolean extra set from pendingIsVideo; true means EXTRA_PATH points at the mp4 written
         * by startRecording.
         */
        const val EXTRA_IS_VIDEO = "isVideo"
        /** 返回 Intent extra:相册多选结果(ArrayList<Uri>),同时以 ClipData 附带读权限。 */
        const val EXTRA_PICKED = "picked"

        /** 相册多选的上限。 */
        const val ALBUM_MAX_ITEMS = 100
        /** 相册多选上限:平台支持时取 `MediaStore.getPickImagesMaxLimit()`,
         *  结果不超过 ALBUM_MAX_ITEMS,且至少为 2。 */
        fun albumMaxForPicker(): Int {
            // getPickImagesMaxLimit() 需 API 33,或 API 30 且扩展版本 >= 2;调用失败时回退 ALBUM_MAX_ITEMS
            val platformLimit = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2)) {
                // The platform query is wrapped so that any throw falls back to ALBUM_MAX_ITEMS
                // instead of failing while the activity's field initializer builds pickAlbum.
                runCatching { MediaStore.getPickImagesMaxLimit() }.getOrDefault(ALBUM_MAX_ITEMS)
            } else ALBUM_MAX_ITEMS
            // For example, a platform limit of 1000 becomes 100 and a limit of 1 becomes 2; the
            // floor keeps the count above 1, which the PickMultipleVisualMedia contract used by
            // pickAlbum requires.
            return platformLimit.coerceAtMost(ALBUM_MAX_ITEMS).coerceAtLeast(2)
        }

        /**
         * Checked only by tick every 100 ms, so a recording can run up to about one tick past 30 s
         * before stopRecording is called; the timer shows this cap as "0:30".
         */
        private const val MAX_VIDEO_MS = 30_000L
        /** 录像中上拖超过该距离才开始调焦;之后按参考点逐步增减(均为 420dpi 下的像素)。 */
        private const val ZOOM_DEAD_ZONE_PX_AT_420DPI = 170f
        /**
         * Each time the finger moves this far past zoomRefY, the zoom changes by ZOOM_STEP_RATIO.
         * Both pixel values are scaled in wireShutter by density / MEASURED_DENSITY.
         */
        private const val ZOOM_STEP_PX_AT_420DPI = 10f
        private const val ZOOM_STEP_RATIO = 0.15f
        /** 420dpi 的密度,上面像素值的换算基准。 */
        private const val MEASURED_DENSITY = 2.625f
        /**
         * Request codes that onRequestPermissionsResult uses to tell a camera result from a
         * microphone result.
         */
        private const val REQ_CAMERA_PERM = 210
        private const val REQ_MIC_PERM = 211
    }

    /**
     * All lateinit views are assigned in onCreate, so any method that touches them must run after
     * that.
     */
    private lateinit var previewView: PreviewView
    private lateinit var shutter: ShutterButton
    private lateinit var timer: TextView
    private lateinit var hint: TextView
    private lateinit var photoView: ImageView
    private lateinit var videoView: TextureView
    private lateinit var bottomRow: View
    private lateinit var confirmRow: View
    private lateinit var flashBtn: ImageButton
    private lateinit var albumBtn: View
    private lateinit var switchBtn: View
    private lateinit var blockedPanel: View
    /** 系统相册多选;上限取 albumMaxForPicker()。 */
    private val pickAlbum: ActivityResultLauncher<PickVisualMediaRequest> = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(albumMaxForPicker())
    ) { uris ->
        if (uris.isNotEmpty()) returnPicked(uris)
    }
    private lateinit var blockedTitle: TextView
    private lateinit var blockedSettings: View

    /**
     * Null until the provider future in openCamera completes, or for good if it fails; bind and
     * the switch button return early while it is null.
     */
    private var provider: ProcessCameraProvider? = null
    /**
     * Replaced on every successful bind; zoom, torch and capability checks all reach the hardware
     * through this field with null-safe calls.
     */
    private var camera: Camera? = null
    private var imageCapture: ImageCapture? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Non-null only between a successful start in startRecording and stopRecording; it gates the
     * side buttons and the interrupt handling in onPause.
     */
    private var recording: Recording? = null
    /** 当前镜头之外是否还有另一颗镜头(hasCamera 查询),切换钮显隐依据。 */
    private var hasOtherLens = true

    /**
     * Picks the selector in bind, the horizontal flip in takePhoto, and (inverted) the lens that
     * syncCapabilityUi probes.
     */
    private var lensBack = true
    /**
     * Kept across rebinds; bind ends with applyFlash, so the torch is re-enabled on the new
     * camera.
     */
    private var flashOn = false
    /**
     * Set to true after a successful bind and to false in showBlocked; it only decides whether the
     * switch button can show.
     */
    private var cameraReady = false
    /**
     * Set only by showBlocked; when true, onResume checks the CAMERA permission again.
     */
    private var blockedByPermission = false

    /**
     * Captured file waiting for confirm or retake: confirmAndReturn hands its path out, and
     * backToCapture deletes it.
     */
    private var pendingFile: File? = null
    private var pendingIsVideo = false
    /**
     * The player and the Surface built for it are created together in startPlayback and cleared
     * together in releasePlayer.
     */
    private var player: MediaPlayer? = null
    private var playerSurface: Surface? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Start time used both for the tick display and for the elapsed value logged when onPause
     * interrupts a recording.
     */
    private var recordStartMs = 0L
    /**
     * downY stays at the ACTION_DOWN position for the dead-zone test; zoomRefY moves to the
     * current y after each applied zoom step.
     */
    private var downY = 0f
    private var zoomEngaged = false
    private var zoomRefY = 0f
    /** 长按是否已起录像——起录后上拖(过死区后)调焦,抬起即停录。 */
    private var gestureRecorded = false
    /** 本轮手势已发起麦克风权限请求 → 抬起时不再按单击拍照处理。 */
    private var gestureConsumed = false
    /**
     * Zoom tracked locally and stepped from its own value rather than from zoomState; resetZoom
     * puts it back to the lens floor.
     */
    private var zoomRatioNow = 1f

    /**
     * Posted on ACTION_DOWN after the long-press timeout and removed on UP, CANCEL and onPause, so
     * a short tap never starts a recording.
     */
    private val holdRunnable = Runnable { startRecording() }
    /**
     * Reposts itself every 100 ms while recording. For example, elapsed 12,345 ms shows "0:12 /
     * 0:30" and sets the progress to about 0.41.
     */
    private val tick = object : Runnable {
        override fun run() {
            val elapsed = System.currentTimeMillis() - recordStartMs
            timer.text = "${fmt(elapsed)} / ${fmt(MAX_VIDEO_MS)}"
            shutter.setProgress(elapsed.toFloat() / MAX_VIDEO_MS)
            // Reaching the cap stops the recording without a finger lift; the later ACTION_UP
            // still calls stopRecording, which then returns at its null check on recording.
            if (elapsed >= MAX_VIDEO_MS) stopRecording() else handler.postDelayed(this, 100)
        }
    }

    @android.annotation.SuppressLint("ClickableViewAccessibility", "Recycle")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge to edge; applyInsets then pads the top and bottom rows by the system bar
        // sizes.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_camera)
        // Called before the view fields are assigned because it looks up its own rows by id.
        applyInsets()

        previewView = findViewById(R.id.camera_preview)
        shutter = findViewById(R.id.btn_shutter)
        timer = findViewById(R.id.text_camera_timer)
        hint = findViewById(R.id.text_camera_hint)
        photoView = findViewById(R.id.preview_photo)
        videoView = findViewById(R.id.preview_video)
        bottomRow = findViewById(R.id.row_camera_bottom)
        confirmRow = findViewById(R.id.row_camera_confirm)
        flashBtn = findViewById(R.id.btn_camera_flash)
        albumBtn = findViewById(R.id.btn_camera_album)
        switchBtn = findViewById(R.id.btn_camera_switch)
        blockedPanel = findViewById(R.id.camera_blocked)
        blockedTitle = findViewById(R.id.text_camera_blocked)
        blockedSettings = findViewById(R.id.btn_camera_settings)

        // Closing sets no result, so the caller gets the default canceled result.
        findViewById<View>(R.id.btn_camera_close).setOnClickListener { finish() }
        /** 相册:系统选择器,图片与视频一起多选,选完回传 ArrayList<Uri>。 */
        albumBtn.setOnClickListener {
            // Ignored while recording, matching syncSideButtons, which hides this button during a
            // recording.
            if (recording != null) return@setOnClickListener
            // 选择器打不开时只提示,不崩
            try {
                pickAlbum.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            } catch (_: Throwable) {
                LwHint.show(this, R.string.camera_album_open_failed, error = true)
            }
        }
        // 去设置:跳本应用系统详情页。用户授权后返回,由 onResume 自动重开相机。
        blockedSettings.setOnClickListener { openAppSettings() }

        switchBtn.setOnClickListener {
            if (recording != null) return@setOnClickListener
            // The tap does nothing until openCamera has a provider.
            val p = provider ?: return@setOnClickListener
            lensBack = !lensBack
            // 没有另一颗镜头时不切换,只给提示
            val lens = if (lensBack) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA
            // hasCamera may throw, which counts as no lens; on success bind rebuilds all use cases
            // for the new selector.
            if (runCatching { p.hasCamera(lens) }.getOrDefault(false)) bind()
            else {
                lensBack = !lensBack // 撤回切换
                LwHint.show(this, R.string.camera_no_other_lens)
            }
        }
        // Works even before the camera is bound: applyFlash then only updates the icon, and the
        // torch follows on the next bind.
        flashBtn.setOnClickListener {
            flashOn = !flashOn
            applyFlash()
        }
        findViewById<View>(R.id.btn_camera_retake).setOnClickListener { backToCapture() }
        findViewById<View>(R.id.btn_camera_confirm).setOnClickListener { confirmAndReturn() }

        // Touch handling is attached before the permission check, but takePhoto and startRecording
        // return early until bind has created the use cases.
        wireShutter()

        // Without the permission, opening waits for onRequestPermissionsResult; with it, the
        // camera opens right away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA_PERM)
        } else {
            openCamera()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults array, as when the request is interrupted, counts as a denial.
        val granted = grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        when (requestCode) {
            // A camera denial shows the blocked panel with the settings entry; a grant goes
            // through the same openCamera path as onCreate.
            REQ_CAMERA_PERM -> if (granted) openCamera() else showBlocked(byPermission = true)
            // A microphone grant does not start recording; the user has to long-press again to
            // record.
            REQ_MIC_PERM -> if (granted) {
                LwHint.show(this, R.string.camera_mic_ready)
            } else AlertDialog.Builder(this)
                .setMessage(R.string.camera_mic_denied)
                .setPositiveButton(R.string.camera_perm_go_settings) { _, _ -> openAppSettings() }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /** 从系统设置页返回:若之前因权限阻塞且此刻相机权限已给 → 清阻塞并自动重开相机。 */
    override fun onResume() {
        super.onResume()
        // blockedByPermission is set only after a camera denial, so this reopen runs only when
        // coming back from that state with the permission now granted.
        if (blockedByPermission &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            blockedByPermission = false
            blockedPanel.visibility = View.GONE
            previewView.visibility = View.VISIBLE
            shutter.isEnabled = true
            shutter.alpha = 1f
            hint.visibility = View.VISIBLE
            openCamera()
        }
        // 录像确认页回到前台:重新循环播放(onPause 已释放播放器)
        if (pendingIsVideo && videoView.visibility == View.VISIBLE) showPreview()
    }

    /** 打开本应用系统详情页("去设置" 入口目标)。 */
    private fun openAppSettings() = runCatching {
        // Wrapped so that a failure to start the settings screen is dropped without a crash.
        startActivity(Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName")
        ))
    }

    /**
     * Shared failure path: a true value comes from a camera denial, and false comes from a
     * provider or bind failure.
     */
    private fun showBlocked(byPermission: Boolean) {
        blockedByPermission = byPermission
        cameraReady = false
        blockedTitle.setText(
            if (byPermission) R.string.camera_perm_denied else R.string.camera_open_failed)
        // 去设置入口仅在权限被拒时显示
        blockedSettings.visibility = if (byPermission) View.VISIBLE else View.GONE
        blockedPanel.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the preview's place in the layout.
        previewView.visibility = View.INVISIBLE
        shutter.isEnabled = false
        shutter.alpha = 0.3f
        hint.visibility = View.INVISIBLE
        // Shown again by syncCapabilityUi after the next successful bind, if the camera has a
        // flash unit.
        flashBtn.visibility = View.GONE
        // cameraReady 已置 false,切换钮随之隐藏
        syncSideButtons()
    }

    /** 相册/切换钮:录制中一律 GONE;未录制时相册显示,切换钮还需相机就绪且有另一颗镜头。 */
    private fun syncSideButtons() {
        // Recomputed from the current fields at each call, so callers invoke it after any change
        // to recording, cameraReady or hasOtherLens.
        val idle = recording == null
        albumBtn.visibility = if (idle) View.VISIBLE else View.GONE
        switchBtn.visibility = if (idle && cameraReady && hasOtherLens) View.VISIBLE else View.GONE
    }

    /**
     * The base bottom paddings are read once, so repeated inset passes do not add up. For example,
     * a base of 24 with a 48 px bar gives 72 on every pass; the top padding is simply replaced.
     */
    private fun applyInsets() {
        val top = findViewById<View>(R.id.row_camera_top)
        val bottom = findViewById<View>(R.id.row_camera_bottom)
        val confirm = findViewById<View>(R.id.row_camera_confirm)
        val bottomBase = bottom.paddingBottom
        val confirmBase = confirm.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.camera_root)) { _, i ->
            val bars = i.getInsets(WindowInsetsCompat.Type.systemBars())
            top.setPadding(top.paddingLeft, bars.top, top.paddingRight, top.paddingBottom)
            bottom.setPadding(bottom.paddingLeft, bottom.paddingTop, bottom.paddingRight,
                bottomBase + bars.bottom)
            confirm.setPadding(confirm.paddingLeft, confirm.paddingTop, confirm.paddingRight,
                confirmBase + bars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            i
        }
    }

    // region — camera lifecycle

    private fun openCamera() {
        // Obtaining the provider is asynchronous; the listener runs on the main executor, so the
        // view calls inside it happen on the main thread.
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            provider = runCatching { future.get() }.getOrNull()
            // A failed provider shows the blocked panel without the settings entry.
            if (provider == null) { showBlocked(byPermission = false); return@addListener }
            // 等预览视图布局后再绑定,以便取到 viewPort
            previewView.post { bind() }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Builds fresh use cases on each call (first open and each lens switch), so imageCapture and
     * videoCapture are replaced and older references are not reused.
     */
    private fun bind() {
        val p = provider ?: return
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        imageCapture = ImageCapture.Builder()
            .setFlashMode(ImageCapture.FLASH_MODE_OFF) // 闪光由手电筒模式接手
            .build()
        // HD is preferred; the fallback accepts the nearest lower quality, or a higher one when
        // nothing lower is available.
        val recorder = Recorder.Builder()
            .setQualitySelector(QualitySelector.from(
                Quality.HD, FallbackStrategy.lowerQualityOrHigherThan(Quality.HD)))
            .setTargetVideoEncodingBitRate(6_000_000)
            .build()
        // 仅前镜头录像做镜像
        videoCapture = VideoCapture.Builder(recorder)
            .setMirrorMode(MirrorMode.MIRROR_MODE_ON_FRONT_ONLY).build()
        val selector = if (lensBack) CameraSelector.DEFAULT_BACK_CAMERA
        else CameraSelector.DEFAULT_FRONT_CAMERA
        try {
            // Everything is unbound first, so that switching lenses never leaves the old group
            // attached.
            p.unbindAll()
            // 三个用例同组绑定;有 viewPort 时共用同一视口,拍摄区与预览一致
            val group = UseCaseGroup.Builder()
                .addUseCase(preview)
                .addUseCase(imageCapture!!)
                .addUseCase(videoCapture!!)
                .apply { previewView.viewPort?.let { setViewPort(it) } }
                .build()
            // The bind is tied to this activity's lifecycle, so the camera stops and resumes with
            // it.
            camera = p.bindToLifecycle(this, selector, group)
            cameraReady = true
            // The order matters: the zoom range differs per lens, capability checks need the new
            // camera, and applyFlash must come after syncCapabilityUi so that a forced-off flash
            // turns the torch off.
            resetZoom()
            syncCapabilityUi()
            applyFlash()
        } catch (_: Throwable) {
            // Any bind failure, such as no camera for the selector, shows the blocked panel
            // without the settings entry.
            showBlocked(byPermission = false)
        }
    }

    // endregion

    // region — gestures

    @android.annotation.SuppressLint("ClickableViewAccessibility")
    private fun wireShutter() {
        val dm = resources.displayMetrics
        // For example, at density 3.0 the scale is 3.0 / 2.625 ≈ 1.143, which gives a dead zone of
        // about 194 px and a step of about 11.4 px.
        val scale = dm.density / MEASURED_DENSITY
        val deadZone = ZOOM_DEAD_ZONE_PX_AT_420DPI * scale
        val step = ZOOM_STEP_PX_AT_420DPI * scale
        // Returning true for down, move and up keeps the whole gesture on the shutter; taps are
        // handled here and not through a click listener.
        shutter.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Stops a scrolling parent from intercepting the vertical drag that controls
                    // zoom.
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                    gestureRecorded = false
                    gestureConsumed = false
                    zoomEngaged = false
                    downY = e.rawY
                    zoomRefY = e.rawY
                    // The long-press delay is the system timeout, so the gesture feels the same as
                    // other long presses on the device.
                    handler.postDelayed(holdRunnable, ViewConfiguration.getLongPressTimeout().toLong())
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Moves are ignored until recording starts, so dragging before the long press
                    // fires neither zooms nor starts a recording.
                    if (gestureRecorded) {
                        val rawY = e.rawY
                        // 先上拖过死区才进入调焦,之后相对参考点逐步增减
                        if (!zoomEngaged && downY - rawY >= deadZone) zoomEngaged = true
                        if (zoomEngaged) {
                            // dy is measured from the last step point, so one move of 25 px with a
                            // 10 px step still gives only one +0.15 step, and zoomRefY then jumps
                            // to the current y.
                            val dy = zoomRefY - rawY
                            val delta = when {
                                dy >= step -> ZOOM_STEP_RATIO
                                dy <= -step -> -ZOOM_STEP_RATIO
                                else -> 0f
                            }
                            if (delta != 0f) {
                                zoomRefY = rawY
                                // Without a zoom state, both bounds become 1 and the ratio stays
                                // at 1.
                                val state = camera?.cameraInfo?.zoomState?.value
                                val maxRatio = state?.maxZoomRatio ?: 1f
                                val minRatio = max(1f, state?.minZoomRatio ?: 1f)
                                // For example, at 1.9 with +0.15 and a maximum of 2.0 the result
                                // is 2.0; the floor of 1 keeps the ratio out of any range below 1.
                                zoomRatioNow = (zoomRatioNow + delta).coerceIn(minRatio, max(minRatio, maxRatio))
                                camera?.cameraControl?.setZoomRatio(zoomRatioNow)
                            }
                        }
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Removing the runnable here is what turns a lift before the timeout into a
                    // tap.
                    handler.removeCallbacks(holdRunnable)
                    when {
                        // 已起录:抬起或手势被取消都停录
                        gestureRecorded -> stopRecording()
                        // 长按时已发起麦克风权限请求,不再补拍
                        gestureConsumed -> {}
                        else -> takePhoto()
                    }
                    true
                }
                else -> false
            }
        }
    }

    private fun takePhoto() {
        // Returns early until bind has created the use case.
        val ic = imageCapture ?: return
        // A cache file named by the millisecond time; it becomes pendingFile only after the save
        // succeeds.
        val file = File(cacheDir, "cam-${System.currentTimeMillis()}.jpg")
        // 前镜头照片做水平翻转
        val meta = ImageCapture.Metadata().apply { isReversedHorizontal = !lensBack }
        ic.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).setMetadata(meta).build(),
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(o: ImageCapture.OutputFileResults) {
                    pendingFile = file
                    pendingIsVideo = false
                    showPreview()
                }
                // On error, pendingFile is left as it was and the capture UI stays up; the hint
                // reuses the camera-open-failed string.
                override fun onError(e: ImageCaptureException) {
                    LwHint.show(this@CameraActivity, R.string.camera_open_failed, error = true)
                }
            }
        )
    }

    @android.annotation.SuppressLint("MissingPermission")
    private fun startRecording() {
        // Called from holdRunnable on the main thread once the long-press timeout passes with the
        // finger still down.
        val vc = videoCapture ?: return
        // 录像需麦克风权限:没有则先请求,本轮不起录
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            gestureConsumed = true // 本轮已处置:抬起不得追加单拍
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC_PERM)
            return
        }
        // Written straight to the cache dir like photos; a failed Finalize deletes it.
        val file = File(cacheDir, "cam-${System.currentTimeMillis()}.mp4")
        val options = FileOutputOptions.Builder(file).build()
        // 起录异常只提示失败,不抛出
        val rec = runCatching { vc.output.prepareRecording(this, options)
            .apply { if (ContextCompat.checkSelfPermission(this@CameraActivity,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) withAudioEnabled() }
            .start(ContextCompat.getMainExecutor(this)) { ev ->
                if (ev is VideoRecordEvent.Finalize) {
                    // Finalize comes asynchronously after a stop from stopRecording, onPause or
                    // onDestroy; on error, backToCapture restores the capture UI.
                    if (ev.hasError()) {
                        // 录制失败:提示、删掉文件并回到拍摄
                        LwHint.show(this, R.string.camera_record_failed, error = true)
                        file.delete()
                        backToCapture()
                    } else {
                        // Success moves to the confirm state; when the stop came from onPause,
                        // playback waits for onResume.
                        pendingFile = file
                        pendingIsVideo = true
                        showPreview()
                    }
                } }
        }.getOrElse {
            // With no recording started, gestureRecorded stays false, so the following lift is
            // handled as a tap by the touch listener.
            LwHint.show(this, R.string.camera_record_failed, error = true); null
        } ?: return
        // Set only after a successful start, so that the lift calls stopRecording and the side
        // buttons hide.
        recording = rec
        gestureRecorded = true
        recordStartMs = System.currentTimeMillis()
        shutter.setRecording(true)
        timer.visibility = View.VISIBLE
        hint.setText(R.string.camera_hint_recording)
        syncSideButtons()
        // post rather than postDelayed shows "0:00" at once before the 100 ms loop begins.
        handler.post(tick)
    }

    /**
     * Clears the tick even when no recording is active; a second call returns at the null check.
     * The file reaches the preview later, through the Finalize event.
     */
    private fun stopRecording() {
        handler.removeCallbacks(tick)
        val r = recording ?: return
        recording = null
        r.stop()
        shutter.setRecording(false)
        timer.visibility = View.GONE
        syncSideButtons()
    }

    override fun onPause() {
        super.onPause()
        // Keeps a pending long press from starting a recording while the activity is not in front.
        handler.removeCallbacks(holdRunnable)
        // 离开前台即停掉录像预览的循环播放(连同声音),回到前台由 onResume 重放
        releasePlayer()
        if (recording != null) {
            // 录制中被中断:停录 + 提示 + 日志
            stopRecording()
            LwHint.show(this, R.string.camera_record_interrupted, long = true)
            BlackBox.log("camera.record.interrupted", "elapsedMs=${System.currentTimeMillis() - recordStartMs}")
        }
    }

    // endregion

    // region — preview / confirm

    private fun showPreview() {
        // Also re-entered from onResume to restart video playback after onPause released the
        // player.
        val f = pendingFile ?: return
        bottomRow.visibility = View.GONE
        confirmRow.visibility = View.VISIBLE
        // INVISIBLE hides the live preview while the camera stays bound for a retake.
        previewView.visibility = View.INVISIBLE
        if (pendingIsVideo) {
            photoView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // Plays at once if the TextureView already has a surface; otherwise the listener
            // starts playback when the surface appears and releases the player when it is
            // destroyed.
            if (videoView.isAvailable) startPlayback(f, videoView.surfaceTexture)
            else videoView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) = startPlayback(f, st)
                override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
                // Returning true lets the TextureView release its SurfaceTexture after the player
                // has let go of it.
                override fun onSurfaceTextureDestroyed(st: SurfaceTexture) = true.also { releasePlayer() }
                override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
            }
        } else {
            videoView.visibility = View.GONE
            photoView.visibility = View.VISIBLE
            // Shows the saved jpeg directly from its cache file.
            photoView.setImageURI(Uri.fromFile(f))
        }
    }

    /** 视频预览循环播放。无 surface、播放器创建或播放出错时,一律退回首帧静帧并记日志。 */
    private fun startPlayback(f: File, st: SurfaceTexture?) {
        // Releasing first ensures at most one player and Surface exist when onResume replays.
        releasePlayer()
        val surface = st ?: run { fallbackToFirstFrame(f, "no-surface"); return }
        try {
            player = MediaPlayer().apply {
                // The wrapping Surface is kept in playerSurface so that releasePlayer can free it.
                setSurface(Surface(surface).also { playerSurface = it })
                setDataSource(f.absolutePath)
                isLooping = true
                // prepareAsync does not block, so playback starts from the prepared callback, and
                // only in the front: a clip that finishes recording after onPause waits for onResume.
                setOnPreparedListener { if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) start() }
                // Returning true marks the error as handled, so MediaPlayer does not go on to
                // report completion.
                setOnErrorListener { _, w, e ->
                    fallbackToFirstFrame(f, "what=$w extra=$e")
                    true
                }
                prepareAsync()
            }
        } catch (t: Throwable) {
            // Catches synchronous failures such as setDataSource rejecting the file.
            fallbackToFirstFrame(f, t.javaClass.simpleName)
        }
    }

    /** 播放失败时退回首帧静帧,并记日志。 */
    private fun fallbackToFirstFrame(f: File, why: String) {
        // The reason is cut to 60 characters before it is logged.
        BlackBox.log("camera.preview.playfail", why.take(60))
        releasePlayer()
        // The view changes are put on the UI thread no matter which thread reports the failure.
        runOnUiThread {
            videoView.visibility = View.GONE
            photoView.visibility = View.VISIBLE
            // firstFrame can return null, which leaves the image view empty.
            photoView.setImageBitmap(firstFrame(f))
        }
    }

    /** 缩放复位到当前镜头的基底(不低于 1)。 */
    private fun resetZoom() {
        // Set before the guarded block, so that a throw inside it leaves the ratio at 1.
        zoomRatioNow = 1f
        runCatching {
            // 下限按 1 夹住,与调焦手势一致
            zoomRatioNow = max(1f, camera?.cameraInfo?.zoomState?.value?.minZoomRatio ?: 1f)
            camera?.cameraControl?.setZoomRatio(zoomRatioNow)
        }
    }

    private fun applyFlash() {
        flashBtn.setImageResource(
            if (flashOn) R.drawable.ic_camera_flash_on else R.drawable.ic_camera_flash_off)
        flashBtn.contentDescription = getString(
            if (flashOn) R.string.camera_flash_on else R.string.camera_flash_off)
        // 闪光由手电筒常亮实现,拍照闪光保持关闭
        imageCapture?.flashMode = ImageCapture.FLASH_MODE_OFF
        // With no camera bound this does nothing; torch failures are ignored.
        runCatching { camera?.cameraControl?.enableTorch(flashOn) }
    }

    /** 相机就绪后查能力:无闪光灯隐藏闪光钮;没有另一颗镜头隐藏切换钮。查询失败按"有"处理。 */
    private fun syncCapabilityUi() {
        // A null result (no camera) and a throw both count as having a flash, so the button stays
        // visible.
        val hasFlash = runCatching { camera?.cameraInfo?.hasFlashUnit() }.getOrDefault(true) ?: true
        flashBtn.visibility = if (hasFlash) View.VISIBLE else View.GONE
        // Turns flashOn off so the icon matches; bind's following applyFlash then sends
        // enableTorch(false).
        if (!hasFlash && flashOn) {
            flashOn = false
            flashBtn.setImageResource(R.drawable.ic_camera_flash_off)
            flashBtn.contentDescription = getString(R.string.camera_flash_off)
        }
        // Deliberately the lens opposite to the current one, since it asks whether switching is
        // possible.
        val lens = if (lensBack) CameraSelector.DEFAULT_FRONT_CAMERA
        else CameraSelector.DEFAULT_BACK_CAMERA
        hasOtherLens = runCatching { provider?.hasCamera(lens) }.getOrNull() ?: true
        syncSideButtons()
    }

    private fun releasePlayer() {
        // Errors from release are ignored so that the Surface below is still freed.
        runCatching { player?.release() }
        player = null
        // The Surface made for the player is released with it.
        playerSurface?.release()
        playerSurface = null
    }

    /**
     * The retriever is closed by use; any failure, including a file with no frame, gives null.
     */
    private fun firstFrame(f: File): Bitmap? = runCatching {
        MediaMetadataRetriever().use {
            it.setDataSource(f.absolutePath)
            it.getFrameAtTime(0)
        }
    }.getOrNull()

    /**
     * Used both for retake and after a failed recording; the player is released before the texture
     * listener is detached.
     */
    private fun backToCapture() {
        releasePlayer()
        videoView.surfaceTextureListener = null
        videoView.visibility = View.GONE
        photoView.visibility = View.GONE
        // 清掉上一张的图,免得下次预览先显示旧图
        photoView.setImageDrawable(null)
        confirmRow.visibility = View.GONE
        bottomRow.visibility = View.VISIBLE
        hint.setText(R.string.camera_hint)
        hint.visibility = View.VISIBLE
        previewView.visibility = View.VISIBLE
        resetZoom()
        // The discarded capture is removed from the cache, so only confirmed files outlive this
        // page.
        pendingFile?.delete()
        pendingFile = null
    }

    private fun confirmAndReturn() {
        // The file stays in the cache for the caller; pendingFile is not cleared because the
        // activity finishes.
        val f = pendingFile ?: return
        setResult(Activity.RESULT_OK, Intent()
            .putExtra(EXTRA_PATH, f.absolutePath)
            .putExtra(EXTRA_IS_VIDEO, pendingIsVideo))
        finish()
    }

    /** 相册多选结果回传调用方:Uri 列表 + ClipData,并授予读权限。 */
    private fun returnPicked(uris: List<Uri>) {
        val list = ArrayList(uris)
        // Safe to index because pickAlbum calls this only for a non-empty list; the first Uri
        // seeds the ClipData.
        val clip = ClipData.newRawUri("", list[0])
        list.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra(EXTRA_PICKED, list).apply {
            clipData = clip
            // Together with the ClipData, this flag gives the caller read access to every picked
            // Uri, not only the first.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
        finish()
    }

    // endregion

    override fun onDestroy() {
        super.onDestroy()
        // Drops tick, holdRunnable and any other posts so none run after destruction.
        handler.removeCallbacksAndMessages(null)
        // Covers a recording still active here; onPause normally stops it earlier.
        recording?.stop()
        releasePlayer()
        provider?.unbindAll()
    }

    /**
     * For example, 75,000 ms gives "1:15" and 5,000 ms gives "0:05".
     */
    private fun fmt(ms: Long): String {
        val s = ms / 1000
        return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
    }
}
