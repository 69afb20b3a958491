/*
 * Save-button listener for the quick reply edit dialog that passes all its captured fields,
 * together with the dialog and the clicked button id, to ChatActivity.saveQuickEdit, which does
 * the actual work.
 */
package com.selrovel.scrm

import android.widget.EditText

/// Save click of the quick reply edit dialog; hands the captured dialog
/// state over to the activity.
class QuickEditConfirmListener(
    private val titleInput: EditText,
    private val bodyInput: EditText,
    private val activity: ChatActivity,
    private val lang: String,
    private val tagSpinner: android.widget.Spinner,
    private val tagNames: java.util.ArrayList<String>,
    private val newTagLabel: String,
    private val reply: QuickRepliesRepo.QR,
    private val teamTagSpinner: android.widget.Spinner,
    private val teamNames: List<String>,
    private val accessGroups: java.util.ArrayList<org.json.JSONObject>,
    private val sns: String,
    private val refreshTagSpinner: () -> Unit
) : android.content.DialogInterface.OnClickListener {
    /**
     * which is forwarded unchanged, so saveQuickEdit alone decides how each button is handled.
     */
    override fun onClick(dialog: android.content.DialogInterface, which: Int) {
        activity.saveQuickEdit(titleInput, bodyInput, lang, tagSpinner, tagNames, newTagLabel, reply, teamTagSpinner, teamNames, accessGroups, sns, refreshTagSpinner, dialog, which)
    }
}
