/*
 * Orders File items by lastModified descending, so pruneSessionCount finds the newest slice at
 * index zero.
 */
package com.zalsanix.rec

import java.io.File
import kotlin.comparisons.compareValues

class PruneSessionCountNewestFirst : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
