package com.selrovel.scrm

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/** Shutter button for the camera screen: idle, a thin ring around a large filled core;
 *  recording, a thicker, larger ring with a small core, plus a brand-coloured arc that sweeps
 *  clockwise from the top by `360×progress`. */
class ShutterButton @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyle: Int = 0,
) : View(context, attrs, defStyle) {

  /**
   * Converts the dp sizes below to pixels, e.g. a 38dp ring at density 2 has a 76px radius.
   */
  private val density = resources.displayMetrics.density
  private var recording = false
  private var progress = 0f

  private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    color = 0x99FFFFFF.toInt()
  }
  private val core = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    color = Color.WHITE
  }
  private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    color = ContextCompat.getColor(context, R.color.lw_brand)
  }

  fun setRecording(on: Boolean) {
    if (recording == on) return
    recording = on
    // Leaving recording resets progress, so the next recording starts with no arc.
    if (!on) progress = 0f
    invalidate()
  }

  /** Elapsed 0..1, clamped. */
  fun setProgress(p: Float) {
    val clamped = p.coerceIn(0f, 1f)
    // An unchanged value skips invalidate(), so repeated ticks with the same progress don't
    // redraw.
    if (clamped == progress) return
    progress = clamped
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    val cx = width / 2f
    val cy = height / 2f
    // While recording, half of the 5dp stroke lies outside the 38dp radius, so the drawing reaches
    // 40.5dp from the centre. A view smaller than 81dp clips it.
    val ringR = (if (recording) 38f else 30f) * density
    ring.strokeWidth = (if (recording) 5f else 3f) * density
    canvas.drawCircle(cx, cy, ringR, ring)
    val coreR = (if (recording) 13f else 24f) * density
    canvas.drawCircle(cx, cy, coreR, core)
    // The arc uses the ring's bounds, so it overlays the ring. -90° is the top, so progress 0.25
    // sweeps 90° to the 3 o'clock position.
    if (recording && progress > 0f) {
      arc.strokeWidth = 5f * density
      canvas.drawArc(
        RectF(cx - ringR, cy - ringR, cx + ringR, cy + ringR),
        -90f, 360f * progress, false, arc,
      )
    }
  }
}
