/*
 * Binds a shared list of picked media to square tiles in a bottom-sheet grid. Each tile has a
 * thumbnail, play mark, duration and size badges, an over-limit cover and a close mark. Binding
 * starts one background thumbnail load per item, which writes its result back on the UI thread.
 * The close mark removes the item from the same list the caller holds, then refreshMediaFooter
 * updates the send button and notice.
 */
package com.selrovel.scrm

import android.graphics.Color
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.RejectedExecutionException

/// Grid of the picked media in the preview sheet; thumbnails are loaded
/// lazily on the pool and each tile can be removed with its close mark.
class MediaPreviewAdapter internal constructor(private val items: java.util.ArrayList<ChatActivity.PickedMedia>, private val density: Float, private val activity: ChatActivity, private val pool: java.util.concurrent.ExecutorService, private val dialog: com.google.android.material.bottomsheet.BottomSheetDialog, private val sendBtn: android.widget.TextView, private val notice: android.widget.TextView) : androidx.recyclerview.widget.RecyclerView.Adapter<ChatActivity.PickedCell>() {
    override fun getItemCount(): Int = items.size
    /**
     * Views are added back to front: thumbnail, play mark, the two badges, the full-size
     * over-limit cover, and the close mark last, so it stays above the cover and can still be
     * tapped on over-limit tiles.
     */
    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): ChatActivity.PickedCell {
        val ctx = parent.context
        val cell = SquareFrameLayout(ctx)
        cell.layoutParams = androidx.recyclerview.widget.RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(dpToPx(density, 2), dpToPx(density, 2), dpToPx(density, 2), dpToPx(density, 2)) }
        val thumb = android.widget.ImageView(ctx).apply { scaleType = android.widget.ImageView.ScaleType.CENTER_CROP; setBackgroundColor(activity.getColor(R.color.lw_line_2)) }
        cell.addView(thumb, android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val play = android.widget.ImageView(ctx).apply { setBackgroundResource(R.drawable.bg_video_badge); setImageResource(R.drawable.ic_play_white); setPadding(dpToPx(density, 10), dpToPx(density, 10), dpToPx(density, 10), dpToPx(density, 10)) }
        cell.addView(play, android.widget.FrameLayout.LayoutParams(dpToPx(density, 40), dpToPx(density, 40), android.view.Gravity.CENTER))
        // Shared look for the two bottom badges, which differ only in corner gravity.
        fun addBadge(gravity: Int): android.widget.TextView {
            val badge = android.widget.TextView(ctx).apply { setTextColor(Color.WHITE); textSize = 11f; setPadding(dpToPx(density, 5), dpToPx(density, 1), dpToPx(density, 5), dpToPx(density, 1)); background = android.graphics.drawable.GradientDrawable().apply { cornerRadius = dpToPx(density, 4).toFloat(); setColor(0x73000000) } }
            cell.addView(badge, android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity).apply { setMargins(dpToPx(density, 5), dpToPx(density, 5), dpToPx(density, 5), dpToPx(density, 5)) })
            return badge
        }
        val duration = addBadge(android.view.Gravity.START or android.view.Gravity.BOTTOM)
        val size = addBadge(android.view.Gravity.END or android.view.Gravity.BOTTOM)
        val over = android.widget.TextView(ctx).apply { gravity = android.view.Gravity.CENTER; setTextColor(Color.WHITE); textSize = 12f; setBackgroundColor(0xB3E5533D.toInt()) }
        cell.addView(over, android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val close = android.widget.TextView(ctx).apply { text = "✕"; setTextColor(Color.WHITE); textSize = 11f; gravity = android.view.Gravity.CENTER; setBackgroundColor(0x99000000.toInt()) }
        cell.addView(close, android.widget.FrameLayout.LayoutParams(dpToPx(density, 22), dpToPx(density, 22), android.view.Gravity.TOP or android.view.Gravity.END))
        return ChatActivity.PickedCell(cell, thumb, play, duration, size, over, close)
    }
    override fun onBindViewHolder(h: ChatActivity.PickedCell, position: Int) {
        val item = items[position]
        h.thumb.setImageBitmap(item.thumb)
        // Over-limit videos hide the play mark and size badge, leaving the cover to speak for
        // them; a durationMs of -1, as set for images and failed loads, hides the duration badge.
        h.play.visibility = if (item.isVideo && !item.tooBig) android.view.View.VISIBLE else android.view.View.GONE
        h.duration.visibility = if (item.isVideo && item.durationMs >= 0) android.view.View.VISIBLE else android.view.View.GONE
        h.duration.text = formatMediaDuration(item.durationMs)
        h.size.visibility = if (item.isVideo && item.size > 0 && !item.tooBig) android.view.View.VISIBLE else android.view.View.GONE
        h.size.text = activity.formatBytes(item.size)
        h.over.visibility = if (!item.tooBig) android.view.View.GONE else android.view.View.VISIBLE
        // For whatsapp the cover quotes only the item's size; for other sns values it also quotes
        // item.max.
        if (item.tooBig) h.over.text = if (activity.sns == "whatsapp") activity.getString(R.string.media_too_large_tile, activity.formatBytes(item.size)) else activity.getString(R.string.media_too_large_tile_wall, activity.formatBytes(item.size), activity.formatBytes(item.max))
        h.close.setOnClickListener {
            // The position is read at click time, not taken from the bind's position, because
            // earlier removals shift later tiles; NO_POSITION means the holder no longer maps to
            // an item.
            val pos = h.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            // Removing the last item dismisses the sheet instead of notifying an empty grid.
            items.removeAt(pos); if (items.isEmpty()) { dialog.dismiss(); return@setOnClickListener }
            notifyItemRemoved(pos)
            refreshMediaFooter(items, sendBtn, activity, notice)
        }
        // queued limits each item to one background load even when tiles rebind on scroll; if the
        // pool rejects the task, queued stays true and the item is not retried.
        if (item.queued) return
        item.queued = true
        try { pool.execute {
            // Any failure gives a null thumbnail and -1; images pair their thumbnail with -1
            // because only videos report a duration. Both are requested with 256.
            val thumb = runCatching { if (item.isVideo) activity.videoThumb(item.uri, 256) else activity.decodeThumb(item.uri, 256) to -1L }.getOrDefault(null to -1L)
            activity.runOnUiThread {
                item.thumb = thumb.first; item.durationMs = thumb.second
                // The item is looked up again because removals during the load may have moved or
                // dropped it; once the dialog is closed no tile is refreshed.
                val i = items.indexOf(item)
                if (i >= 0 && dialog.isShowing) notifyItemChanged(i)
            }
        } } catch (_: RejectedExecutionException) {}
    }
}
