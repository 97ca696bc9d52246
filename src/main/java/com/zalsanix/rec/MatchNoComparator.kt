/*
 * Orders MatchupBrief items by ascending matchNo.
 */
package com.zalsanix.rec

import kotlin.comparisons.compareValues

class MatchNoComparator : Comparator<MatchApi.MatchupBrief> {
    override fun compare(a: MatchApi.MatchupBrief, b: MatchApi.MatchupBrief): Int = compareValues(a.matchNo, b.matchNo)
}
