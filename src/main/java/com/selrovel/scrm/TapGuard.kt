/*
 * Wraps the current content of every started activity, and of each dialog shown through show, in
 * one TapGuardLayout placed under the android.R.id.content container. register hooks activity
 * start through lifecycle callbacks, and the flag keeps a second call from adding a second
 * callback. show wraps only after dialog.show(), so the dialog's content already exists. wrap
 * moves the existing children into the new layout with their own params and skips any container
 * that already holds a TapGuardLayout, so repeated starts never nest layouts.
 */
package com.selrovel.scrm

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * 给每个界面和弹窗的内容套一层 [TapGuardLayout]：横滑不再误触发点击。
 * 包法：把 android.R.id.content 的现有子视图挪进一个 TapGuardLayout，再把它作为 content 的子视图。
 */
object TapGuard {
    private var registered = false

    /** 主进程调用一次：每个 Activity 首次 onStart 时包一层（此时 onCreate 已 setContentView）。 */
    fun register(app: Application) {
        if (registered) return
        registered = true
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Runs on every start, including a return from the background; the check in wrap makes
            // the later calls do nothing.
            override fun onActivityStarted(activity: Activity) {
                wrap(activity.findViewById<ViewGroup>(android.R.id.content))
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    /** 同步 show() 弹窗，再包它的内容；调用方设好的监听器不动。 */
    fun show(dialog: Dialog) {
        dialog.show()
        wrap(dialog.window?.decorView?.findViewById<ViewGroup>(android.R.id.content))
    }

    private fun wrap(content: ViewGroup?) {
        // With no content yet, nothing is wrapped; the next onStart or show call tries again.
        if (content == null || content.childCount == 0) return
        // 已包过（content 里已有 TapGuardLayout）就不再包；其余兄弟可能是后加的 LwHint 胶囊
        for (i in 0 until content.childCount) if (content.getChildAt(i) is TapGuardLayout) return
        // The children are collected first because a view can only join guard after removeAllViews
        // detaches it; adding it while it still has a parent throws.
        val kids = ArrayList<View>(content.childCount)
        for (i in 0 until content.childCount) kids.add(content.getChildAt(i))
        val guard = TapGuardLayout(content.context)
        content.removeAllViews()
        // 子视图沿用原 LayoutParams（content 是 FrameLayout，参数类型兼容）
        for (v in kids) guard.addView(v, v.layoutParams)
        // guard fills content, so the moved children keep the bounds they had before.
        content.addView(guard, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        ))
    }
}
