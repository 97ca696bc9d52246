/*
 * Formats a number as a court label, e.g. 3 becomes "3号场".
 */
package com.zalsanix.rec

internal object FoundMatchLabel : (Int) -> CharSequence {
    override fun invoke(no: Int): CharSequence = "${no}号场"
}
