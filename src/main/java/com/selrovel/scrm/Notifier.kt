package com.selrovel.scrm

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * 系统通知：常驻服务通知（id 1，RtService 用）与会话消息通知。
 *
 * 每个聊天一条消息通知：tag = "accountId|contactKey"，id = 2，新消息顶替旧的。
 * RT 与极光可能送达同一条消息，按每个聊天最后显示的 msgKey 去重。
 */
object Notifier {
    /** SKIPPED = 什么都没发（不允许通知）；UPDATED = 同一条已在显示，未重发；POSTED = 已发出。 */
    enum class PostResult { POSTED, UPDATED, SKIPPED }

    private const val CH_SERVICE = "service"
    private const val CH_MESSAGES = "messages"
    private const val MSG_ID = 2
    private const val PI_FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    // tag → 该聊天最后显示的 msgKey（"" = 无 key）；也是本进程发过的消息通知集合。受 this 锁保护。
    private val lastKey = HashMap<String, String>()
    // tag → 该聊天最后一次发出的序号（换云端头像时认是不是还是这一条）。受 this 锁保护。
    private val lastPost = HashMap<String, Long>()
    private var posts = 0L

    private fun tagOf(accountId: String, contactKey: String) = "$accountId|$contactKey"

    /** 建通知渠道（幂等，API 26 以下无操作）。 */
    fun ensureChannels(ctx: Context) {
        val app = ctx.applicationContext
        NotificationManagerCompat.from(app).createNotificationChannelsCompat(listOf(
            NotificationChannelCompat.Builder(CH_SERVICE, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(app.getString(R.string.notif_channel_service))
                .setShowBadge(false)
                .build(),
            NotificationChannelCompat.Builder(CH_MESSAGES, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(app.getString(R.string.notif_channel_messages))
                .build(),
        ))
    }

    /** 前台服务常驻通知，点开回登录页（已登录会直接进主界面）。 */
    fun serviceNotification(ctx: Context): Notification {
        val app = ctx.applicationContext
        ensureChannels(app)
        val open = Intent(app, LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return NotificationCompat.Builder(app, CH_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_msg)
            .setContentText(app.getString(R.string.notif_service_text))
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(PendingIntent.getActivity(app, 1, open, PI_FLAGS))
            .build()
    }

    /**
     * 发（或顶替）该聊天的消息通知。
     * [sns]：聊天所属平台，非空时作为 openChatSns 带给聊天页（现有调用方都传 ""）。
     * [isGroup] 目前不影响样式：群聊正文已由调用方加上发言人前缀。
     * 头像：本地缓存的，否则云端的（后台取到后换上），都没有时用字母头像。
     */
    @Suppress("UNUSED_PARAMETER")
    fun postMessage(
        ctx: Context,
        accountId: String,
        sns: String,
        contactKey: String,
        title: String,
        text: String,
        msgKey: String,
        isGroup: Boolean,
        canMute: Boolean,
    ): PostResult {
        val app = ctx.applicationContext
        ensureChannels(app)
        if (!canPost(app)) return PostResult.SKIPPED
        val tag = tagOf(accountId, contactKey)
        val post = synchronized(this) {
            // 同一条已显示过（RT 与推送重复送达）：不重发
            if (msgKey.isNotEmpty() && lastKey[tag] == msgKey) return PostResult.UPDATED
            lastKey[tag] = msgKey
            (++posts).also { lastPost[tag] = it }
        }
        val cached = NotifAvatar.fromCache(app, accountId, contactKey)
        val open = openChatIntent(app, accountId, contactKey, title)
        if (sns.isNotEmpty()) open.putExtra("openChatSns", sns)
        val b = NotificationCompat.Builder(app, CH_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_msg)
            .setLargeIcon(cached ?: NotifAvatar.letter(title, accountId, contactKey))
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(PendingIntent.getActivity(app, tag.hashCode(), open, PI_FLAGS))
        // 角标数：总数里尚未报过的部分记到这条上
        val n = Badge.nextNumber(app)
        if (n > 0) b.setNumber(n)
        if (canMute) {
            val mute = Intent(app, NotifMuteReceiver::class.java)
                .setAction(NotifMute.ACTION)
                .putExtra(NotifMute.EXTRA_ACCOUNT, accountId)
                .putExtra(NotifMute.EXTRA_CONTACT, contactKey)
                .putExtra(NotifMute.EXTRA_TITLE, title)
            b.addAction(R.drawable.ic_muted, app.getString(R.string.notif_action_mute),
                PendingIntent.getBroadcast(app, tag.hashCode(), mute, PI_FLAGS))
        }
        return try {
            NotificationManagerCompat.from(app).notify(tag, MSG_ID, b.build())
            // 缓存里没有头像：先带字母头像发出，后台再取云端头像（网络不走主线程）
            if (cached == null) ImageDisk.executor.execute { cloudAvatar(app, tag, post, accountId, contactKey, b) }
            PostResult.POSTED
        } catch (e: SecurityException) {
            // 权限在检查后被收回
            synchronized(this) { lastKey.remove(tag) }
            PostResult.SKIPPED
        }
    }

    /** 取到云端头像、且该聊天的通知仍是第 [post] 次发出的那条（没被顶替或撤掉）时换上，不再响铃。 */
    private fun cloudAvatar(app: Context, tag: String, post: Long, accountId: String, contactKey: String, b: NotificationCompat.Builder) {
        val avatar = NotifAvatar.fromCloud(app, accountId, contactKey) ?: return
        // 在锁里发：撤通知（cancelMessage）要么在前、这里就不发，要么在后、撤掉的就是这条
        synchronized(this) {
            if (!lastKey.containsKey(tag) || lastPost[tag] != post) return
            try {
                NotificationManagerCompat.from(app).notify(tag, MSG_ID, b.setLargeIcon(avatar).setOnlyAlertOnce(true).build())
            } catch (e: SecurityException) {
                // 权限在此期间被收回：留着已发的那条
            }
        }
    }

    /** 打开某个聊天的 Intent（可从非 Activity 上下文启动）。 */
    fun openChatIntent(ctx: Context, accountId: String, contactKey: String, title: String): Intent =
        Intent(ctx, ChatActivity::class.java)
            .putExtra("accountId", accountId)
            .putExtra("contactKey", contactKey)
            .putExtra("contactTitle", title)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** 撤掉该聊天的消息通知。 */
    fun cancelMessage(ctx: Context, accountId: String, contactKey: String) {
        val tag = tagOf(accountId, contactKey)
        synchronized(this) { lastKey.remove(tag) }
        NotificationManagerCompat.from(ctx.applicationContext).cancel(tag, MSG_ID)
    }

    /** 撤掉所有消息通知（不含服务通知）。 */
    fun cancelAllMessages(ctx: Context) {
        val app = ctx.applicationContext
        val tags = synchronized(this) { HashSet(lastKey.keys).also { lastKey.clear() } }
        // 上个进程发的通知不在表里：按 id 从系统里找
        runCatching {
            app.getSystemService(NotificationManager::class.java)?.activeNotifications?.forEach {
                if (it.id == MSG_ID && it.tag != null) tags.add(it.tag)
            }
        }
        val nm = NotificationManagerCompat.from(app)
        tags.forEach { nm.cancel(it, MSG_ID) }
    }

    /** 通知总开关、Android 13+ 的通知权限、消息渠道都允许才发。 */
    private fun canPost(ctx: Context): Boolean {
        val nm = NotificationManagerCompat.from(ctx)
        if (!nm.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        val ch = nm.getNotificationChannelCompat(CH_MESSAGES)
        return ch == null || ch.importance != NotificationManagerCompat.IMPORTANCE_NONE
    }
}
