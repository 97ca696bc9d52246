/*
 * Orders MatchupBrief items by ascending matchNo; every compared element must be a MatchupBrief.
 */
package com.zalsanix.rec

import kotlin.comparisons.compareValues

@Suppress("UNCHECKED_CAST")
class MatchNoComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as MatchApi.MatchupBrief).matchNo, (b as MatchApi.MatchupBrief).matchNo)
}
