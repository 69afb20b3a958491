package com.selrovel.scrm

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlin.jvm.internal.Ref

/**
 * 快捷回复面板的搜索框监听器。
 * 文字变化后重绘列表。
 */
internal class QuickRepliesSearchWatcher(
    private val container: LinearLayout,
    private val search: EditText,
    private val groupFilter: Ref.ObjectRef<String>,
    private val activity: ChatActivity,
    private val mode: Ref.ObjectRef<String>,
    private val density: Float,
    private val input: EditText,
    private val dialog: BottomSheetDialog,
    private val token: String,
    private val reload: Ref.ObjectRef<() -> Unit>,
) : TextWatcher {
    /**
     * Every edit redraws the whole list with no delay between keystrokes; s is not passed on, and
     * renderQuickReplyList is given the search field itself.
     */
    override fun afterTextChanged(s: Editable?) {
        ChatActivity.renderQuickReplyList(
            container, search, groupFilter, activity, mode, density, input, dialog, token, reload
        )
    }

    /**
     * Only afterTextChanged acts; TextWatcher requires these two hooks.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
