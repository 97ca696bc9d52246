/*
 * Wraps a previous comparator and, only on its ties, orders FoundMatch items by id descending, so
 * larger ids come first.
 */
package com.zalsanix.rec

import kotlin.comparisons.compareValues

@Suppress("UNCHECKED_CAST")
class DiscoverIdComparator<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val primary = previous.compare(a, b)
        return if (primary == 0) compareValues((b as MatchApi.FoundMatch).id, (a as MatchApi.FoundMatch).id) else primary
    }
}
