package com.selrovel.scrm

/** Default row predicate: `{ false }`. */
internal object ChatsAdapterFalseRow : (ChatsAdapter.Row) -> Boolean { override fun invoke(p1: ChatsAdapter.Row): Boolean = false }
