/*
 * Rebuilds the quick-reply group chips, as a wrapping panel when expanded or a single horizontally
 * scrolling bar when collapsed. Groups and replies are read for the current mode, an "all" entry
 * keyed by the empty string is put first, and replies are counted per group key. Shared Ref
 * holders carry the selected filter, the expanded flag and the render and reload callbacks, so
 * chips built by quickReplyGroupChip can change that state and trigger this refresh again.
 */
package com.selrovel.scrm

import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlin.jvm.internal.Ref

/**
 * 刷新快捷短语“分组行”：无分组时隐藏分组栏；
 * 展开时在换行面板中显示全部分组，收起时单行横滑显示并滚动到当前分组。
 */
internal class QuickRepliesRefresher(
    private val groupFilter: Ref.ObjectRef<String>,
    private val groupsRow: LinearLayout,
    private val groupsWrap: FlowLayout,
    private val groupsBar: View,
    private val groupsPanel: View,
    private val activity: ChatActivity,
    private val groupsExpanded: Ref.BooleanRef,
    private val groupsTitle: TextView,
    private val groupsMore: View,
    private val mode: Ref.ObjectRef<String>,
    private val listScroll: View,
    private val renderGroups: Ref.ObjectRef<() -> Unit>,
    private val container: LinearLayout,
    private val search: EditText,
    private val density: Float,
    private val input: EditText,
    private val dialog: BottomSheetDialog,
    private val token: String,
    private val reload: Ref.ObjectRef<() -> Unit>,
    private val groupsScroll: HorizontalScrollView,
) : (() -> Unit) {
    override fun invoke() {
        val groups = quickReplyGroups(mode)
        // A filter that names a group which no longer exists is reset to the empty key, the "all"
        // entry.
        if (groupFilter.element.isNotEmpty() && groups.none { it.first == groupFilter.element }) groupFilter.element = ""
        groupsRow.removeAllViews(); groupsWrap.removeAllViews()
        // With no groups at all, the cleared bar and panel are both hidden and no chips are built,
        // not even "all".
        if (groups.isEmpty()) { groupsBar.visibility = View.GONE; groupsPanel.visibility = View.GONE; return }
        val replies = quickRepliesOf(mode)
        val cnt = replies.groupingBy { quickReplyGroupKey(mode, it) }.eachCount()
        // Example: groups A and B with replies keyed A, A and C give all 3, A 2, B 0, since a
        // reply whose key matches no group counts only toward "all".
        val entries = listOf(Triple("", activity.getString(R.string.quick_group_all), replies.size)) +
            groups.map { Triple(it.first, it.second, cnt[it.first] ?: 0) }
        if (groupsExpanded.element) {
            // —— 展开：换行全显 ——
            groupsBar.visibility = View.GONE; groupsPanel.visibility = View.VISIBLE
            groupsTitle.text = activity.getString(R.string.quick_groups_title, groups.size)
            for ((key, name, count) in entries) {
                val chip = quickReplyGroupChip(activity, groupFilter, groupsExpanded, listScroll, renderGroups, container, search, mode, density, input, dialog, token, reload, key, name, count, true)
                groupsWrap.addView(chip)
            }
        } else {
            // —— 收起：单行横滑，溢出时显示“更多”，并滚动到当前分组 ——
            groupsPanel.visibility = View.GONE; groupsBar.visibility = View.VISIBLE
            groupsMore.visibility = View.GONE   // 默认隐藏，只在内容溢出时显
            for ((key, name, count) in entries) {
                val chip = quickReplyGroupChip(activity, groupFilter, groupsExpanded, listScroll, renderGroups, container, search, mode, density, input, dialog, token, reload, key, name, count, false)
                groupsRow.addView(chip)
            }
            // Chips are added to groupsRow in the order of entries, so this index is also the
            // selected chip's child index.
            val anchorIdx = entries.indexOfFirst { it.first == groupFilter.element }  // anchor
            // width 须在布局完成后才有真值，故在下一次 layout 后再读几何。
            afterNextLayout(groupsRow) {
                if (groupsRow.width > groupsScroll.width) groupsMore.visibility = View.VISIBLE   // 溢出才显 ›
                // The selected chip is placed 24dp from the left, clamped at 0: at density 2 with
                // left 30, max(0, 30 - 48) = 0.
                groupsRow.getChildAt(anchorIdx)?.let { groupsScroll.scrollTo(kotlin.math.max(0, it.left - (24 * density).toInt()), 0) }  // 当前分组左侧留 24dp
            }
        }
    }
}
