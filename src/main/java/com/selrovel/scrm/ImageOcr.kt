/*
 * Covers detected word boxes on a mutable copy of a bitmap and writes the translated text into
 * them. For each block, render runs paintableBox to filter the box and scale it to pixels,
 * sampleBackground to pick a cover colour, parseInk to pick the ink colour, and drawFitted to
 * shrink or wrap the text. All boxes are painted onto the same copy, so a later box can sample
 * pixels that an earlier cover already painted.
 */
package com.selrovel.scrm

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.icu.text.BreakIterator
import org.json.JSONArray
import org.json.JSONObject

/** 图片整图翻译的位图绘制层。
 *
 * 绘制逻辑：底色取词框描边环中位色覆盖原词 → 再画译文适配字号。
 * 词框为 0-1000 归一、左上原点的 [y1,x1,y2,x2]，字段 box，缺失时取 box_2d。
 */
object ImageOcr {

    /** 在 src 上把 blocks 的词框原词用底色盖住、译文就地写入，返回新位图。
     *  blocks：JSON 数组 [{text,zh,box:[y1,x1,y2,x2 的 0-1000 归一],color}]。
     *  返回 Pair(新位图, 实绘制词框数)。纯本地计算，宜放 IO 线程调用。 */
    fun render(src: Bitmap, blocks: JSONArray): Pair<Bitmap, Int> {
        val width = src.width
        val height = src.height
        // Canvas needs a mutable bitmap. The source bitmap stays unchanged, and a null copy aborts
        // the whole render.
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
            ?: throw IllegalStateException("位图复制失败")
        val canvas = Canvas(out)
        val bgPaint = Paint()
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        var painted = 0
        for (index in 0 until blocks.length()) {
            val block = blocks.optJSONObject(index) ?: continue
            val box = paintableBox(block, width, height) ?: continue
            val x = box[0]; val y = box[1]; val right = box[2]; val bottom = box[3]
            val bw = right - x
            val bh = bottom - y
            // 底色 = 词框外缘描边环各采样点像素的 RGB 中位数（抗描边/边界噪声）
            val bgColor = sampleBackground(out, x, y, bw, bh)
            bgPaint.color = bgColor
            // The cover reaches 2 px past each edge, the same margin at which the ring was
            // sampled, so the edges of the original glyphs are hidden.
            canvas.drawRect(x - 2f, y - 2f, right + 2f, bottom + 2f, bgPaint)
            // 墨色优先用给定的 color，解析失败按底色亮度取深/浅
            textPaint.color = parseInk(block.optString("color"), bgColor)
            val zh = block.optString("zh").trim()
            drawFitted(canvas, textPaint, zh, x, y, bw, bh)
            painted += 1
        }
        return Pair(out, painted)
    }

    private fun paintableBox(b: JSONObject, w: Int, h: Int): FloatArray? {
        val zh = b.optString("zh").trim()
        val orig = b.optString("text").trim()
        // Blocks with no translation, or whose translation equals the source text, are skipped and
        // keep their original pixels.
        if (zh.isEmpty() || zh == orig) return null
        val arr = b.optJSONArray("box") ?: b.optJSONArray("box_2d") ?: return null
        if (arr.length() != 4) return null
        val n = FloatArray(4)
        for (i in 0..3) {
            val v = arr.optDouble(i, Double.NaN)
            if (v.isNaN()) return null
            n[i] = v.toFloat()
        }
        // Coordinates are y1,x1,y2,x2 on a 0-1000 scale. On a 2000x1000 bitmap, box
        // [100,250,200,500] maps to x 500..1000 and y 100..200.
        val y1 = n[0] / 1000f * h
        val x1 = n[1] / 1000f * w
        val y2 = n[2] / 1000f * h
        val x2 = n[3] / 1000f * w
        if (x2 - x1 > 2f && y2 - y1 > 2f) return floatArrayOf(x1, y1, x2, y2)
        return null
    }

    private fun sampleBackground(bmp: Bitmap, x: Float, y: Float, w: Float, h: Float): Int {
        val reds = ArrayList<Int>(16)
        val greens = ArrayList<Int>(16)
        val blues = ArrayList<Int>(16)
        fun push(px: Float, py: Float) {
            val sx = Math.round(px)
            val sy = Math.round(py)
            if (sx in 0 until bmp.width && sy in 0 until bmp.height) {
                val c = bmp.getPixel(sx, sy)
                reds.add(Color.red(c))
                greens.add(Color.green(c))
                blues.add(Color.blue(c))
            }
        }
        // Seven points along each of the top and bottom edges, 2 px outside, plus one at each
        // side's midpoint: at most 16 samples, fewer when points fall off the bitmap.
        for (index in 0 until 7) {
            val px = x + (index * w / 6f)
            push(px, y - 2f)
            push(px, y + h + 2f)
        }
        val py = y + h / 2f
        push(x - 2f, py)
        push(x + w + 2f, py)
        if (reds.isEmpty()) return Color.WHITE
        fun median(arr: ArrayList<Int>): Int {
            arr.sort()
            // Each channel is sorted on its own, so the result can mix channels from different
            // pixels. With an even count the upper middle value is taken.
            return arr[arr.size / 2]
        }
        return Color.rgb(median(reds), median(greens), median(blues))
    }

    private fun parseInk(color: String?, bg: Int): Int {
        val hex = color ?: ""
        if (hex.matches(Regex("^#[0-9a-fA-F]{6}$"))) {
            try {
                return Color.parseColor(hex)
            } catch (_: Exception) {}
        }
        // Integer luma with weights 299/587/114. White gives 255 and gets dark ink 0xFF111111; a
        // mid grey of 128 gets white ink.
        val luma = (Color.red(bg) * 299 + Color.green(bg) * 587 + Color.blue(bg) * 114) / 1000
        return if (luma > 150) 0xFF111111.toInt() else Color.WHITE
    }

    private fun drawFitted(canvas: Canvas, paint: Paint, text: String, x: Float, y: Float, w: Float, h: Float) {
        // The starting size is 82% of box height, clamped to 10..64. A 50 px box starts at 41.
        var fontSize = kotlin.math.max(10f, kotlin.math.min(h * 0.82f, 64f))
        for (attempt in 0 until 14) {
            paint.textSize = fontSize
            if (paint.measureText(text) <= w || fontSize <= 10f) break
            // Each step drops about 8%, at least 1 (41 becomes 38). There are at most 14 steps,
            // stopping at size 10 or once the single line fits.
            fontSize -= kotlin.math.max(1f, Math.round(fontSize * 0.08f).toFloat())
        }
        paint.textSize = fontSize
        if (paint.measureText(text) <= w) {
            val metrics = paint.fontMetrics
            val cy = y + kotlin.math.max(0f, (h - fontSize) / 2f) - metrics.ascent
            canvas.drawText(text, x, cy, paint)
            return
        }
        // 自动折行：按 grapheme 贪心
        val lines = ArrayList<String>()
        val current = StringBuilder()
        val boundary = BreakIterator.getCharacterInstance()
        boundary.setText(text)
        var start = boundary.first()
        var end = boundary.next()
        while (end != BreakIterator.DONE) {
            val grapheme = text.substring(start, end)
            val trial = current.toString() + grapheme
            // Lines are built greedily from grapheme clusters, so combining sequences are never
            // split. A single grapheme wider than the box still gets its own line.
            if (paint.measureText(trial) > w && current.isNotEmpty()) {
                lines.add(current.toString())
                current.setLength(0)
                current.append(grapheme)
            } else {
                current.append(grapheme)
            }
            start = end
            end = boundary.next()
        }
        if (current.isNotEmpty()) lines.add(current.toString())
        val lineHeight = fontSize * 1.12f
        val metrics = paint.fontMetrics
        lines.forEachIndexed { index, line ->
            val cy = y + index * lineHeight - metrics.ascent
            canvas.drawText(line, x, cy, paint)
        }
    }
}
