package com.selrovel.scrm

/** Default row predicate: `{ false }`. */
internal object ChatsAdapterFalseRow : (ChatsAdapter.Row) -> Boolean { override fun invoke(row: ChatsAdapter.Row): Boolean = false }
