package com.selrovel.scrm

/** Default mapper: `{ "" }`. */
internal object ChatsAdapterBlankString : (String) -> String { override fun invoke(accountId: String): String = "" }
