package com.selrovel.scrm

/** Default list supplier: `{ emptyList() }`. */
internal object ChatsAdapterEmptyList : () -> List<String>
{
    /**
     * Each call yields an empty read-only list that callers cannot add to.
     */
    override fun invoke(): List<String> = emptyList()
}
