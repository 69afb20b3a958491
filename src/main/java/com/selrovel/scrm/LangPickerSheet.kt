/*
 * Shows a full-height bottom sheet for picking one language from Langs.ALL, as (code, name) pairs,
 * plus a fixed first row with the caller's label and an empty code. The search field's watcher
 * rebuilds the `shown` list in place and notifies the adapter, which reads that same list. Tapping
 * any row passes its code to onPick and then dismisses the sheet. The adapter marks the row
 * matching `current` with a check, and marks the first row when `current` matches no language
 * code.
 */
package com.selrovel.scrm

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * 全屏底部面板：从固定语种表里选一种语言，带即时搜索；
 * 顶部固定一行由调用方给出说明文字的首项（code 为空串）。
 */
object LangPickerSheet {

    fun show(
        activity: Activity,
        title: String,
        firstItemLabel: String,
        current: String,
        onPick: (code: String) -> Unit,
    ) {
        val dialog = BottomSheetDialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.sheet_lang_picker, null)
        dialog.setContentView(view)
        (view.parent as View).layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        // Opening expanded and skipping the collapsed state means a drag down dismisses the sheet
        // instead of stopping at half height.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true
        // ADJUST_RESIZE shrinks the window for the keyboard, so the filtered list stays visible
        // above it while typing.
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )
        view.findViewById<TextView>(R.id.text_lang_title).text = title
        view.findViewById<View>(R.id.btn_lang_close).setOnClickListener { dialog.dismiss() }

        val list = view.findViewById<RecyclerView>(R.id.list_lang)
        val empty = view.findViewById<TextView>(R.id.text_lang_empty)
        val search = view.findViewById<EditText>(R.id.input_lang_search)

        val all = ArrayList<Pair<String, String>>().apply {
            add("" to firstItemLabel) // 首项：调用方给的说明行
            addAll(Langs.ALL)
        }
        // The adapter keeps this exact list instance, so searches must clear and refill it;
        // assigning a new list here would leave the adapter showing stale rows.
        val shown = ArrayList(all)
        val adapter = Adapter(shown, current) { code ->
            onPick(code)
            dialog.dismiss()
        }
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A typed "  Fr " becomes "fr"; whitespace-only input counts as empty and restores
                // the full list.
                val q = s?.toString()?.trim()?.lowercase().orEmpty()
                shown.clear()
                if (q.isEmpty()) {
                    shown.addAll(all)
                } else {
                    // 首项始终保留，其余按名称匹配
                    shown.add(all[0])
                    // Only names are searched, case-insensitively, and Langs.ALL order is kept; a
                    // query matching only a code finds nothing.
                    Langs.ALL.forEach { (code, name) ->
                        if (name.lowercase().contains(q)) shown.add(code to name)
                    }
                }
                adapter.notifyDataSetChanged()
                // A size of 1 or less means only the pinned first row survived, so the empty
                // message appears only for a non-empty query with no name matches.
                empty.visibility = if (shown.size <= 1 && q.isNotEmpty()) View.VISIBLE else View.GONE
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        TapGuard.show(dialog)
    }

    /**
     * Item count and binding read `rows` live, which is why the sheet can filter by mutating the
     * list and calling notifyDataSetChanged.
     */
    private class Adapter(
        private val rows: List<Pair<String, String>>,
        private val current: String,
        private val onPick: (String) -> Unit,
    ) : RecyclerView.Adapter<Adapter.Holder>() {

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.text_lang_name)
            val check: TextView = view.findViewById(R.id.text_lang_check)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_lang_option, parent, false))

        override fun getItemCount(): Int = rows.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val (code, name) = rows[position]
            holder.name.text = name
            // 首项在 current 为空或不在语种表内时打勾
            val selected = if (code.isEmpty()) {
                // For example, an empty `current`, or a code absent from Langs.ALL, checks only
                // the first row; a listed code checks that language's row instead.
                current.isEmpty() || Langs.ALL.none { it.first == current }
            } else code == current
            holder.check.visibility = if (selected) View.VISIBLE else View.INVISIBLE
            // The listener is reset on every bind, so after filtering a recycled row reports the
            // code it now shows.
            holder.itemView.setOnClickListener { onPick(code) }
        }
    }
}
