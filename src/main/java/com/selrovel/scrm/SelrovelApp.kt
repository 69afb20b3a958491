/*
 * Initialises push in every process, then, in the main process only, applies the dark-mode
 * setting, starts logging, and connects the API client, RtHub and the message sync modules. The
 * companion holds process-wide state that other code reads: a count of started activities, a
 * return-to-foreground sequence, a weak reference to the resumed activity, and a network flag.
 * Activity lifecycle callbacks update the count and the screen reference, and on each return to
 * the foreground they refresh the network flag and wake RtHub. A default-network callback keeps
 * netUp current and tells RtHub when a different network arrives.
 */
package com.selrovel.scrm

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import java.io.File
import java.lang.ref.WeakReference

/**
 * 应用入口：初始化推送、日志与实时通道，并跟踪前后台、当前界面与网络状态。
 */
class SelrovelApp : Application() {

    companion object {
        /** 处于 started 状态的 Activity 个数，由 onStart/onStop 引用计数维护。 */
        @Volatile
        private var foregroundCount = 0

        /** 是否有 Activity 处于前台。 */
        val isForeground: Boolean get() = foregroundCount > 0

        /** 每次从后台切回前台加一。 */
        @Volatile
        var foregroundSeq = 0

        /** 当前 resumed 的 Activity（onResumed 时记录、onPaused 时清空）。 */
        private var screenRef: WeakReference<Activity>? = null
        /**
         * Returns null after the recorded activity pauses or once it has been garbage-collected.
         */
        val screen: Activity? get() = screenRef?.get()

        /** 系统默认网络是否可用，由 registerNetworkNudge/refreshNetUp 维护；默认 true。 */
        @Volatile
        var netUp = true
    }

    override fun onCreate() {
        super.onCreate()
        // 极光推送在所有进程里都要初始化，setDebugMode 在 init 之前调
        JCollectionAuth.setAuth(this, true)
        JPushInterface.setDebugMode(false)
        JPushInterface.init(this)
        // Other processes skip everything below, so there netUp stays true, isForeground stays
        // false and screen stays null.
        if (!isMainProcess()) return // 极光/推送等跨进程初始化在此之前已做完
        // 按设置应用深色模式
        AppCompatDelegate.setDefaultNightMode(
            when (Prefs.darkMode(this)) {
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            },
        )
        // BlackBox is initialised before its first log call and before the uploader starts.
        BlackBox.init(this)
        BlackBox.log("app.launch", "ver=2.9.198 sdk=${Build.VERSION.SDK_INT} model=${Build.MODEL}")
        LogUploader.start(this)
        Notifier.ensureChannels(this)

        ApiClient.onUnauthorized = { reason -> AuthGuard.onAuthLost(this, reason) }
        RtHub.onServerTime = { iso -> ServerClock.sync(this, iso) }
        RtHub.addListener(SendQueue)
        // sweep 清理上次进程结束时仍在途的条目
        Outbox.init(this)
        Outbox.sweep(this)
        SendQueue.init(this)
        // 以下各同步器都先 init 再 addListener
        DeletedMsgSync.init(this)
        RtHub.addListener(DeletedMsgSync)
        EditedMsgSync.init(this)
        RtHub.addListener(EditedMsgSync)
        NotifMute.init(this)
        RtHub.addListener(NotifMute)

        RtHub.appContext = applicationContext
        // An empty reason from the realtime channel falls back to the generic kicked-out string;
        // the HTTP path above passes its reason through as-is.
        RtHub.onAuthLost = { reason ->
            AuthGuard.onAuthLost(this, reason.ifEmpty { getString(R.string.auth_kicked) })
        }
        registerNetworkNudge()
        TapGuard.register(this)

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // The post-increment makes `first` true only when the count was 0, i.e. a real
                // return from background; moving from screen A to B gives 1→2, then A's stop gives
                // 1, with no event.
                val first = foregroundCount++ == 0
                if (!first) return
                BlackBox.log("app.fg")
                // This also counts the first launch, so it is at least 1 once any activity has
                // started.
                foregroundSeq++
                HttpExchange.dropIdleConnections()
                refreshNetUp() // 回前台立即刷新网络状态
                RtHub.wakeUp()
                Badge.suppress(this@SelrovelApp)
                JankMonitor.start(this@SelrovelApp)
                // 清理缓存目录里残留的相机临时文件（cam-*）
                ImageDisk.executor.execute {
                    runCatching {
                        cacheDir.listFiles { f -> f.isFile && f.name.startsWith("cam-") }
                            ?.forEach { it.delete() }
                    }
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // Android starts the next activity before stopping the previous one, so only
                // leaving the app brings the count to 0.
                if (--foregroundCount == 0) {
                    BlackBox.log("app.bg")
                    JankMonitor.stop()
                }
            }

            override fun onActivityResumed(activity: Activity) {
                JankMonitor.onScreen(activity.javaClass.simpleName)
                screenRef = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                // The identity check stops a late pause of an older activity from clearing a newer
                // resumed one.
                if (screenRef?.get() === activity) screenRef = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    /** 监听系统默认网络：维护 netUp，并在换到新网络时通知 RtHub。 */
    private fun registerNetworkNudge() {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val main = Handler(Looper.getMainLooper())
        // `last` is shared with the callbacks below and, after registration, is only read and
        // written inside main-thread posts.
        var last: Network? = runCatching { cm.activeNetwork }.getOrNull()
        // 首次查询拿不到网络时再查一次：查询抛异常则乐观视为在线，否则视为离线
        netUp = last != null || runCatching { cm.activeNetwork }.isFailure
        // If registration fails, netUp keeps its initial value until the next foreground refresh;
        // the logged error text is capped at 80 characters.
        runCatching {
        cm.registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    main.post {
                       netUp = true
                       // netUp is set before this check, so a repeated callback for the same
                       // network still marks the device online.
                       if (network == last) return@post // 同一网络的重复回调去抖
                        last = network
                        RtHub.onNetworkAvailable()
                    }
                }

                override fun onLost(network: Network) {
                    main.post {
                        // Losing a network other than `last`, such as the old one after a switch,
                        // leaves netUp unchanged.
                        if (network == last) {
                            last = null
                            netUp = false
                        }
                    }
                }
            },
        )
        }.onFailure { BlackBox.log("net.callback-fail", "err=${(it.message ?: it.javaClass.simpleName).take(80)}") }
    }

    /** 重新查询当前网络；查询异常时乐观视为在线。 */
    private fun refreshNetUp() {
        try {
            val cm = getSystemService(ConnectivityManager::class.java) ?: return
            // Called on each return to the foreground; any exception from the lookup is caught
            // below and treated as online.
            netUp = cm.activeNetwork != null
        } catch (e: Throwable) {
            netUp = true
        }
    }

    /** 当前进程名是否等于包名。 */
    private fun isMainProcess(): Boolean {
        val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            try {
                // The cmdline file pads the name with NUL bytes, so trimming every char up to a
                // space leaves the bare name; a read failure counts as the main process.
                File("/proc/self/cmdline").readText().trim { it <= ' ' }
            } catch (e: Exception) {
                packageName
            }
        }
        return name == packageName
    }
}
