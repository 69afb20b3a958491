/*
 * Opens the tutorial link from resources in whichever app handles it, and shows a neutral hint
 * when none can.
 */
package com.selrovel.scrm

import android.content.Context
import android.content.Intent
import android.net.Uri

/// 教程入口：用外部应用打开教程链接。
object Tutorial {
    fun open(context: Context) {
        val url = context.getString(R.string.tutorial_url)
        try {
            // NEW_TASK lets this start from a context that is not an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            // 无法打开（如没有可处理的应用）时提示。
            LwHint.show(context, context.getString(R.string.tutorial_open_failed), neutral = true)
        }
    }
}
