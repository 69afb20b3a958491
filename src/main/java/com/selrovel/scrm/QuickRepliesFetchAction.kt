/*
 * Reusable reload action. Each invoke starts a quick-replies fetch with the token and hands it a
 * new completion callback. The callback carries the same panel views and the Ref boxes themselves,
 * not their current contents, so values stored in the boxes later can still reach the callback.
 */
package com.selrovel.scrm

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlin.jvm.internal.Ref

/**
 * 快捷回复的 reload lambda：
 * 调 [QuickRepliesRepo.fetch]，并把完成回调交给 [QuickRepliesLoadedCallback]。
 */
internal class QuickRepliesFetchAction(
    private val token: String,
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
    private val reload: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // A fresh callback is built on every invoke, so each fetch gets its own instance. The
        // callback's argument order differs from this constructor's: token moves near the end.
        QuickRepliesRepo.fetch(
            token,
            QuickRepliesLoadedCallback(
                activity, renderGroups, teamButton, mineButton, newButton,
                mode, density, container, search, groupFilter, input,
                dialog, token, reload
            )
        )
    }
}
