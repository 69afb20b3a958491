/*
 * Reverses compareValues by passing b before a, so larger atMs ranks earlier; ties return 0.
 */
package com.selrovel.scrm

/** Newest-first order by `atMs`. */
internal class ChatsAdapterResortSortedByAtDesc : Comparator<ChatsAdapter.Row>
{
    override fun compare(
        a: ChatsAdapter.Row,
        b: ChatsAdapter.Row,
    ): Int = compareValues(b.atMs, a.atMs)
}
