/*
 * Wraps a previous comparator and, only on its ties, orders FoundMatch items by ascending
 * distanceM; a null distance counts as Int.MAX_VALUE, so it sorts last.
 */
package com.zalsanix.rec

import kotlin.comparisons.compareValues

@Suppress("UNCHECKED_CAST")
class DiscoverAllDistanceComparator<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val primary = previous.compare(a, b)
        return if (primary == 0) compareValues((a as MatchApi.FoundMatch).distanceM ?: Int.MAX_VALUE, (b as MatchApi.FoundMatch).distanceM ?: Int.MAX_VALUE) else primary
    }
}
