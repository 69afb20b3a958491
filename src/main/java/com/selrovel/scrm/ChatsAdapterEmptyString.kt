package com.selrovel.scrm

/** Default mapper: `{ "" }`. */
internal object ChatsAdapterEmptyString : (String) -> String { override fun invoke(accountId: String): String = "" }
