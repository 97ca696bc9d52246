/*
 * Orders File items by lastModified descending, so pruneSessionCount finds the newest slice at
 * index zero.
 */
package com.zalsanix.rec

import java.io.File
import kotlin.comparisons.compareValues

@Suppress("UNCHECKED_CAST")
class PruneSessionCountNewestFirst<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as File).lastModified(), (a as File).lastModified())
}
