/*
 * Orders FoundMatch items so those with status "ongoing" sort first; all other statuses tie.
 */
package com.zalsanix.rec

import kotlin.comparisons.compareValues

@Suppress("UNCHECKED_CAST")
class DiscoverAllStatusComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as MatchApi.FoundMatch).status == "ongoing", (a as MatchApi.FoundMatch).status == "ongoing")
}
