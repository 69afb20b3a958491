package com.selrovel.scrm

/** Sort key for pinned rows by their `pinRank`; unpinned or unranked rows sort last. */
internal object ChatsAdapterPinRank : (ChatsAdapter.Row) -> Int?
{
    /**
     * The result is never null despite the nullable return type.
     */
    override fun invoke(row: ChatsAdapter.Row): Int? = if (row.pinned) row.pinRank ?: Int.MAX_VALUE else Int.MAX_VALUE
}
