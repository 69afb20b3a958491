package com.selrovel.scrm

/** Default row counter: `{ 0 }`. */
internal object ChatsAdapterZeroRow : (ChatsAdapter.Row) -> Int { override fun invoke(row: ChatsAdapter.Row): Int = 0 }
