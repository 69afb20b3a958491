/*
 * Holds the chat screen's mutable voice state: the active recorder and player, the pending
 * recording with its timing, the playing bubble and the timer tick.
 */
package com.selrovel.scrm

import android.media.MediaPlayer
import android.media.MediaRecorder
import java.io.File

/** 聊天页的录音与播放状态（ChatFilesVoice 用）。 */
internal class ChatVoice {
    var recorder: MediaRecorder? = null
    /** 本次录音的文件（录完未发）与时长；删掉或发出后为 null / 0。 */
    var file: File? = null
    var startedAt = 0L
    var durationMs = 0L
    var player: MediaPlayer? = null
    /** 正在播放的语音气泡；试听为 ""。 */
    var playingKey = ""
    /** 录音计时的刷新。 */
    var ticker: Runnable? = null
}
