/*
 * Watches the team tag spinner and, when the entry equal to newTagLabel is picked while
 * teamTouched is set, opens a dialog with a single-line name field. Saving a non-blank name
 * inserts it before the list's last entry, tells the spinner's ArrayAdapter and selects the new
 * name. Cancel, dismissing the dialog or a blank name all reselect teamPreselect. teamTagNames
 * must be the list the adapter shows, or the notify call and the new index would not match.
 */
package com.selrovel.scrm

import android.widget.ArrayAdapter
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

/// Picking the new-tag entry (after the user touched the spinner) asks for
/// a tag name; cancelling or an empty name restores the preselected tag.
class TeamTagSelectionListener internal constructor(
    private val teamTouched: kotlin.jvm.internal.Ref.BooleanRef,
    private val teamTagNames: java.util.ArrayList<String>,
    private val newTagLabel: String,
    private val activity: ChatActivity,
    private val pad: Int,
    private val density: Float,
    private val teamTagSpinner: android.widget.Spinner,
    private val teamPreselect: Int
) : android.widget.AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, pos: Int, id: Long) {
        // While teamTouched is false, picking the new-tag entry opens nothing, so selections made
        // before the flag is set never show the dialog.
        if (teamTouched.element && teamTagNames[pos] == newTagLabel) {
            val field = EditText(activity).apply {
                hint = activity.getString(R.string.quick_tag_new_hint); textSize = 14f; isSingleLine = true
            }
            val box = android.widget.LinearLayout(activity).apply {
                orientation = android.widget.LinearLayout.VERTICAL; setPadding(pad, (8 * density).toInt(), pad, 0); addView(field)
            }
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.quick_tag_new_title)).setView(box)
                .setNegativeButton(activity.getString(R.string.dialog_cancel)) { _, _ -> teamTagSpinner.setSelection(teamPreselect) }
                .setPositiveButton(activity.getString(R.string.dialog_save)) { dialog, which -> confirmNewTag(field, teamTagSpinner, teamPreselect, teamTagNames, dialog, which) }
                .setOnCancelListener { teamTagSpinner.setSelection(teamPreselect) }.show()
        }
    }
    override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
    private fun confirmNewTag(field: EditText, teamTagSpinner: android.widget.Spinner, teamPreselect: Int, teamTagNames: java.util.ArrayList<String>, dialog: android.content.DialogInterface, which: Int) {
        val title = field.text.toString().trim()
        // The name is trimmed first, so whitespace-only input counts as empty and goes back to
        // teamPreselect.
        if (title.isEmpty()) { teamTagSpinner.setSelection(teamPreselect); return }
        // Example: names [A, B, X] have size 3, so "C" goes in at index 2, giving [A, B, C, X],
        // and the selection index is 4 - 2 = 2, which is "C".
        teamTagNames.add(teamTagNames.size - 1, title)   // insert before the last entry
        (teamTagSpinner.adapter as ArrayAdapter<*>).notifyDataSetChanged()
        teamTagSpinner.setSelection(teamTagNames.size - 2)   // select the new tag
    }
}
