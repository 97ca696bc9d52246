/*
 * Wraps a previous comparator and, only on its ties, orders FoundMatch items by createdAt
 * descending, so the newest come first.
 */
package com.zalsanix.rec

import kotlin.comparisons.compareValues

class DiscoverAllCreatedComparator(private val previous: Comparator<MatchApi.FoundMatch>) : Comparator<MatchApi.FoundMatch> {
    override fun compare(a: MatchApi.FoundMatch, b: MatchApi.FoundMatch): Int {
        val primary = previous.compare(a, b)
        return if (primary == 0) compareValues(b.createdAt, a.createdAt) else primary
    }
}
