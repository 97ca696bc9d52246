/*
 * Orders FoundMatch items so those with status "ongoing" sort first; all other statuses tie.
 */
package com.zalsanix.rec

import kotlin.comparisons.compareValues

class DiscoverStatusComparator : Comparator<MatchApi.FoundMatch> {
    override fun compare(a: MatchApi.FoundMatch, b: MatchApi.FoundMatch): Int = compareValues(b.status == "ongoing", a.status == "ongoing")
}
