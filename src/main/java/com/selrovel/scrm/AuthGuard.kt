/*
 * Handles a lost login session: it logs the event, drops repeats within five seconds, then on the
 * main thread clears local state and opens the login screen as a new task. clearLocal resets the
 * session, send queue, caches, repositories, message notifications and the realtime connection and
 * service, and explicit logout uses it too.
 */
package com.selrovel.scrm

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/**
 * 登录会话失效时：清掉本地登录态并回登录页。
 *
 * 5 秒防抖。
 */
object AuthGuard {

    @Volatile
    private var lastAt = 0L

    /** 清掉本地登录态与各缓存、停 RT（主线程调用）；主动退出登录也用它。 */
    fun clearLocal(app: Context) {
        Session.clear(app)
        SendQueue.reset()
        ChatsCache.clear(app)
        TagsRepo.reset()
        QuickRepliesRepo.reset()
        QuickMediaRepo.reset()
        ArchiveRepo.reset()
        ChatOpsRepo.reset()
        Notifier.cancelAllMessages(app)
        RtHub.stop()
        RtService.stop(app)
    }

    /** [message] 是服务器给的提示；为空时用默认的登录失效提示。 */
    fun onAuthLost(context: Context, message: String?) {
        // 防抖期内也记日志
        BlackBox.log("app.auth-lost", "msg=${(message ?: "").take(80)}")
        val now = System.currentTimeMillis()
        // lastAt starts at 0, so the first call always passes. The check and the write share one
        // lock, so two threads cannot both pass.
        synchronized(this) {
            if (now - lastAt < 5000) return
            lastAt = now
        }
        val app = context.applicationContext
        Handler(Looper.getMainLooper()).post {
            // 已登出就别重复清场+拎回登录页
            if (Session.token(app).isEmpty()) return@post
            clearLocal(app)
            val msg = (message?.takeIf { it.isNotEmpty() }) ?: app.getString(R.string.auth_lost)
            LwHint.show(app, msg, long = true)
            try {
                app.startActivity(Intent(app, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            } catch (e: Exception) {
                // 拉不起来就算了：登录态已清空，下次打开自然回登录页
            }
        }
    }
}
