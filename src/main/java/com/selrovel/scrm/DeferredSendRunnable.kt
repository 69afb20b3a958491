package com.selrovel.scrm

import android.os.SystemClock
import android.widget.EditText

import androidx.appcompat.widget.SwitchCompat

/// Sends the draft once the pre-translation for the same text, language
/// and tone is ready, or once the deadline has passed; polls every 50 ms
/// until then.
class DeferredSendRunnable internal constructor(private val text: String, private val activity: ChatActivity, private val lang: String, private val tone: String, private val deadline: Long, private val input: EditText, private val translateSwitch: SwitchCompat) : Runnable {
    override fun run() {
        // A ready result counts only if it matches the text, language and tone captured at tap
        // time; past the deadline the send goes ahead regardless.
        if ((text == activity.preTransSrc && lang == activity.preTransLang && tone == activity.preTransTone && activity.preTransResult.length > 0) || SystemClock.elapsedRealtime() >= deadline) { activity.sendTapInFlight = false; doSendText(translateSwitch, activity, text) }
        else input.postDelayed(this, 50)
    }
}
