package com.selrovel.scrm

/** Default row counter: `{ 0 }`. */
internal object ChatsAdapterZeroRow : (ChatsAdapter.Row) -> Int { override fun invoke(p1: ChatsAdapter.Row): Int = 0 }
