/*
 * Comparator that passes b before a to compareValues, so larger atMs sorts first.
 */
package com.selrovel.scrm

/** Newest-first order by `atMs`. */
internal class ChatsAdapterResortByAtDesc : Comparator<ChatsAdapter.Row>
{
    override fun compare(
        a: ChatsAdapter.Row,
        b: ChatsAdapter.Row,
    ): Int = compareValues(b.atMs, a.atMs)
}
