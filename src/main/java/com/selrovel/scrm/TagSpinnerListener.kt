/*
 * Watches the tag spinner and, when the create-new entry is picked, opens a dialog asking for a
 * tag name. A non-blank name is inserted into the shared tagNames list just before that entry, the
 * adapter is notified and the new tag is selected. Cancel, dismissal or a blank name restores the
 * preselected position.
 */
package com.selrovel.scrm

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

/**
 * 标签下拉的选中监听。
 * 仅当用户交互过（tagUserTouched）且选中 newTagLabel 项时弹出新建标签对话框；
 * 取消 / 空名 / 关闭均把下拉恢复到原选项；保存则插入新标签并选中。
 */
internal class TagSpinnerListener(
    private val tagUserTouched: Ref.BooleanRef,
    private val tagNames: ArrayList<String>,
    private val newTagLabel: String,
    private val activity: ChatActivity,
    private val pad: Int,
    private val density: Float,
    private val tagSpinner: Spinner,
    private val preselect: Int,
    private val tagAdapter: ArrayAdapter<String>,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        // Selections made before the user has touched the spinner are ignored.
        if (!tagUserTouched.element) return
        // Ordinary tags are simply kept as selected.
        if (tagNames[pos] != newTagLabel) return
        val input = EditText(activity).apply {
            hint = activity.getString(R.string.quick_tag_new_hint)
            textSize = 14f
            isSingleLine = true
        }
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.quick_tag_new_title))
            .setView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(pad, (8 * density).toInt(), pad, 0); addView(input)
            })
            .setNegativeButton(activity.getString(R.string.dialog_cancel)) { _, _ -> tagSpinner.setSelection(preselect) }
            .setPositiveButton(activity.getString(R.string.dialog_save)) { _, _ ->
                val name = input.text.toString().trim()
                // A whitespace-only name reverts the spinner. Otherwise [a, b, new] becomes [a, b,
                // name, new], and index size - 2 selects the name.
                if (name.isEmpty()) tagSpinner.setSelection(preselect)
                else {
                    // 新标签插在最后一项（新建项）之前
                    tagNames.add(tagNames.size - 1, name); tagAdapter.notifyDataSetChanged(); tagSpinner.setSelection(tagNames.size - 2)
                }
            }
            .setOnCancelListener { tagSpinner.setSelection(preselect) }
            .show()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
