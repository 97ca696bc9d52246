/*
 * Wraps a previous comparator and, only on its ties, orders FoundMatch items by ascending
 * distanceM; a null distance counts as Int.MAX_VALUE, so it sorts last.
 */
package com.zalsanix.rec

import kotlin.comparisons.compareValues

class DiscoverAllDistanceComparator(private val previous: Comparator<MatchApi.FoundMatch>) : Comparator<MatchApi.FoundMatch> {
    override fun compare(a: MatchApi.FoundMatch, b: MatchApi.FoundMatch): Int {
        val primary = previous.compare(a, b)
        return if (primary == 0) compareValues(a.distanceM ?: Int.MAX_VALUE, b.distanceM ?: Int.MAX_VALUE) else primary
    }
}
