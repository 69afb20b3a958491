/*
 * Completion handler for a quick-replies fetch. It rebuilds the whole panel through
 * refreshQuickReplies on the UI thread, using the views and shared Ref boxes it was constructed
 * with.
 */
package com.selrovel.scrm

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlin.jvm.internal.Ref

/**
 * [QuickRepliesRepo.fetch] 的完成回调 (lambda)。
 * 不论结果如何，都在 UI 线程上重绘整个快捷回复面板。
 */
internal class QuickRepliesLoadedCallback(
    private val activity: ChatActivity,
    private val renderGroups: Ref.ObjectRef<() -> Unit>,
    private val teamButton: TextView,
    private val mineButton: TextView,
    private val newButton: TextView,
    private val mode: Ref.ObjectRef<String>,
    private val density: Float,
    private val container: LinearLayout,
    private val search: EditText,
    private val groupFilter: Ref.ObjectRef<String>,
    private val input: EditText,
    private val dialog: BottomSheetDialog,
    private val token: String,
    private val reload: Ref.ObjectRef<() -> Unit>,
) : (Boolean) -> Unit {
    /**
     * ok is never read, so a failed fetch redraws the panel exactly as a successful one does.
     */
    override fun invoke(ok: Boolean) {
        // runOnUiThread posts to the main thread when called from another thread, and runs at once
        // when already on it.
        activity.runOnUiThread {
            ChatActivity.refreshQuickReplies(
                renderGroups, teamButton, mineButton, newButton,
                mode, activity, density, container, search,
                groupFilter, input, dialog, token, reload
            )
        }
    }
}
