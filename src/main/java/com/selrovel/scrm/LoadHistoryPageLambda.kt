package com.selrovel.scrm

import org.json.JSONArray

/// Puts the loaded history rows into the adapter and marks the page as
/// shown once any rows were added.
internal class LoadHistoryPageLambda(private val activity: ChatActivity, private val rows: JSONArray) : () -> Boolean {
    override fun invoke(): Boolean {
        // pageShown is only ever set here, never cleared, and stays as it was when setHistory
        // added no rows.
        if (activity.adapter.setHistory(rows, true) > 0) activity.pageShown = true
        return true
    }
}
