/*
 * Supplies at most one header row that opens the archived list and shows the number of chats with
 * unread messages when that number is above zero. The row exists only while total is positive and
 * search is not active. update and setHiddenForSearch change that state and send the matching
 * RecyclerView notification.
 */
package com.selrovel.scrm

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** 列表头的已归档入口，最多 1 行。 */
class ArchivedHeaderAdapter(private val onClick: () -> Unit) : RecyclerView.Adapter<ArchivedHeaderAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val count: TextView = view.findViewById(R.id.text_archived_count)
    }

    private var total = 0
    private var unreadChats = 0
    // 搜索态下整行隐藏。
    private var hiddenForSearch = false

    fun setHiddenForSearch(hidden: Boolean) {
        if (hiddenForSearch == hidden) return
        hiddenForSearch = hidden
        notifyDataSetChanged()
    }

    /** 返回 true 表示这次变更让已归档入口出现。 */
    fun update(total: Int, unreadChats: Int): Boolean {
        // Visibility is sampled before and after writing the fields because getItemCount derives
        // it from them. For example, total going from 0 to 3 outside search gives false then true,
        // so notifyItemInserted(0) fires and update returns true. In every other case it returns
        // false.
        val hadVisible = itemCount > 0
        this.total = total
        this.unreadChats = unreadChats
        // 按"出现/消失/未变"分别精确通知。
        val hasVisible = itemCount > 0
        return if (hadVisible && !hasVisible) { notifyItemRemoved(0); false }
        else if (!hadVisible && hasVisible) { notifyItemInserted(0); true }
        else { if (hasVisible) notifyItemChanged(0); !hadVisible && hasVisible }
    }

    // 最多 1 行。total≤0 或搜索态（hiddenForSearch）时整行隐去。
    override fun getItemCount() = if (total > 0 && !hiddenForSearch) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_archived, parent, false)
        v.setOnClickListener { onClick() }
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.count.text = unreadChats.toString()
        holder.count.visibility = if (unreadChats > 0) View.VISIBLE else View.GONE
    }
}
