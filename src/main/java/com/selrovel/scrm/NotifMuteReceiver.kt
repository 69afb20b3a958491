/*
 * Handles the mute broadcast from a notification: ignores other actions, reads three string extras
 * (a missing one becomes empty) and passes them to NotifMute.submit with the application context.
 */
package com.selrovel.scrm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 通知「屏蔽本联系人」广播：取出 extras 交给 [NotifMute.submit]（校验在 submit 内完成）。
 */
class NotifMuteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != NotifMute.ACTION) return
        // goAsync：等 submit 回调后再 finish。
        val pending = goAsync()
        val app = context.applicationContext
        val account = intent.getStringExtra(NotifMute.EXTRA_ACCOUNT).orEmpty()
        val contact = intent.getStringExtra(NotifMute.EXTRA_CONTACT).orEmpty()
        val contactTitle = intent.getStringExtra(NotifMute.EXTRA_TITLE).orEmpty()
        NotifMute.submit(app, account, contact, contactTitle) { pending.finish() }
    }
}
