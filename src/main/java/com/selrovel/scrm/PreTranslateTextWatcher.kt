package com.selrovel.scrm

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/// Debounces the pre-translation of the draft by 300 ms and switches the
/// send key between its empty and non-empty look.
class PreTranslateTextWatcher internal constructor(
    private val input: EditText,
    private val preTransRunnable: Runnable,
    private val activity: ChatActivity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Cancelling first keeps at most one pending run, so translation fires 300 ms after the
        // last edit.
        input.removeCallbacks(preTransRunnable)
        if (!s.isNullOrBlank()) input.postDelayed(preTransRunnable, 300)
        // Blank drafts schedule nothing but still switch the send key.
        val empty = s == null || s.isBlank()
        activity.renderSendKey(empty)
    }
}
