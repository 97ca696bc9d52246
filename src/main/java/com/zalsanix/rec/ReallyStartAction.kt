/*
 * Packages the recorder's reallyStart call on dir as a no-argument function that can run later.
 */
package com.zalsanix.rec

import java.io.File

/** Starts recording into the given directory once stopping has finished. */
internal class ReallyStartAction(private val recorder: SliceRecorder, private val dir: File) : () -> Unit {
    override fun invoke() { recorder.reallyStart(dir) }
}
