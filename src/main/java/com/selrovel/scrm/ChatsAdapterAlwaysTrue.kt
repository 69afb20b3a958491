/*
 * Predicate over an account id that accepts every input, ignoring its argument.
 */
package com.selrovel.scrm

/** Default predicate: `{ true }`. */
internal object ChatsAdapterAlwaysTrue : (String) -> Boolean
{
    override fun invoke(accountId: String): Boolean = true
}
