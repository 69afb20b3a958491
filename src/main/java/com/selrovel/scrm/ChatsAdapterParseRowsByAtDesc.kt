/*
 * Compares chat rows by atMs in reverse, so larger values sort first.
 */
package com.selrovel.scrm

internal class ChatsAdapterParseRowsByAtDesc : Comparator<ChatsAdapter.Row>
{
    override fun compare(
        a: ChatsAdapter.Row,
        b: ChatsAdapter.Row,
    ): Int = compareValues(b.atMs, a.atMs)
}
