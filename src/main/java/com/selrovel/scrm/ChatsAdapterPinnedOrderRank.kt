package com.selrovel.scrm

/**
 * Sort key for pinned rows: the account's position in [order]; unpinned rows
 * and accounts missing from [order] sort last.
 */
internal class ChatsAdapterPinnedOrderRank(private val order: HashMap<String, Int>) : (ChatsAdapter.Row) -> Int?
{
    /**
     * Example: order {"x" to 0}; a pinned "x" row ranks 0, and an unpinned "x" row ranks
     * Int.MAX_VALUE.
     */
    override fun invoke(r: ChatsAdapter.Row): Int? = if (r.pinned) order[r.accountId] ?: Int.MAX_VALUE else Int.MAX_VALUE
}
