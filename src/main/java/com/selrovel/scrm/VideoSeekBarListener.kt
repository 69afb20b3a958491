package com.selrovel.scrm

import android.widget.SeekBar
import com.selrovel.scrm.MediaViewer.VideoPage

/** Seek bar listener: seeks on user drags and holds the auto-hide while scrubbing. */
internal class VideoSeekBarListener(
    private val page: VideoPage,
    private val viewer: MediaViewer,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only user drags seek, and only once the player is prepared; programmatic progress
        // updates are ignored.
        if (fromUser && page.prepared) {
            page.ended = false
            page.videoView?.seekTo(progress)
            page.posText.text = page.clock(progress)
        }
    }
    /**
     * Auto-hide is held off while the finger is on the bar.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) { page.seeking = true; viewer.ui.removeCallbacks(page.autoHide) }
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // On release the final position is re-sent with SEEK_CLOSEST; an IllegalStateException
        // from the player is swallowed.
        page.seeking = false
        // Re-assert the committed position to the player, then show the bar.
        if (page.prepared) { try { page.player?.seekTo(seekBar.progress.toLong(), android.media.MediaPlayer.SEEK_CLOSEST) } catch (_: IllegalStateException) {} }
        page.showBar(page.videoView?.isPlaying == true)
    }
}
