package com.selrovel.scrm

/** Default predicate: `{ true }`. */
internal object ChatsAdapterTrueString : (String) -> Boolean { override fun invoke(accountId: String): Boolean = true }
