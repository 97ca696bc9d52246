/*
 * Orders File items by lastModified descending, so pruneSession finds the newest slice at index
 * zero.
 */
package com.zalsanix.rec

import java.io.File
import kotlin.comparisons.compareValues

class PruneSessionNewestFirst : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
