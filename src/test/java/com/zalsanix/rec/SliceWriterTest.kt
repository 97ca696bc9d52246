/*
 * The slice rules of SliceRecorder's SliceWriter, fed encoded samples directly and muxed through
 * the muxer stand-in of stubs/: a .part file per slice from fileFor, renamed to .mp4 on close,
 * cuts on key frames, late audio kept in the cut slice.
 */
package com.zalsanix.rec

import android.media.MediaCodec
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SliceWriterTest {
    @get:Rule val tmp = TemporaryFolder()

    data class Done(val file: File, val index: Int, val startMs: Long, val endMs: Long, val bytes: Long)
    private val done = mutableListOf<Done>()

    private fun writer(audio: Boolean) = SliceWriter(2, audio, AtomicInteger(0), { i -> File(tmp.root, "s$i.part") }) { f, i, s, e, b -> done += Done(f, i, s, e, b) }
    private fun info(ms: Long, size: Int, key: Boolean) = MediaCodec.BufferInfo().apply { set(0, size, ms * 1000, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0) }
    private fun SliceWriter.v(ms: Long, key: Boolean = ms % 1000 == 0L) = writeVideo(ByteBuffer.wrap(ByteArray(10)), info(ms, 10, key))
    private fun SliceWriter.a(ms: Long) = writeAudio(ByteBuffer.wrap(ByteArray(7)), info(ms, 7, false))
    private val avc = MediaFormat.createVideoFormat("video/avc", 1920, 1080).apply {
        setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 0x67))); setByteBuffer("csd-1", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 0x68)))
    }

    @Test fun videoIsCutOnKeyFramesIntoNumberedMp4Slices() {
        val w = writer(false)
        w.v(0)                       // no format yet: dropped
        w.videoFormat = avc
        for (ms in 500L..4900L step 100) w.v(ms)   // key frames every second; the first slice opens at 1000
        w.close()
        assertEquals(listOf(1, 2), done.map { it.index })
        assertEquals(listOf("s1.mp4", "s2.mp4"), done.map { it.file.name })
        assertFalse(File(tmp.root, "s1.part").exists())
        // 1000..2900 then 3000..4900: 20 frames of 10 bytes each; the second starts where the first ends
        assertEquals(listOf(2000L, 1900L), done.map { it.endMs - it.startMs })
        assertEquals(done[0].endMs, done[1].startMs)
        assertEquals(listOf(200, 200), done.map { d -> samplesOf(d.file).sumOf { it.third } })
        assertEquals(done.map { it.file.length() }, done.map { it.bytes })
    }

    @Test fun slicesWaitForAudioAndLateAudioStaysInTheCutSlice() {
        val w = writer(true)
        w.videoFormat = avc
        w.v(0)                       // audio format unknown: no slice yet
        w.audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1).apply { setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0x12, 0x08))) }
        w.v(1000); w.a(1500)
        w.v(3000)                    // cut
        w.a(2990)                    // stamped before the cut: still slice 1
        w.a(3010)                    // passes the cut: slice 1 closes, this goes to slice 2
        assertEquals(1, done.size)
        w.close()
        assertEquals(listOf(1, 2), done.map { it.index })
        assertEquals(listOf(24, 17), done.map { d -> samplesOf(d.file).sumOf { it.third } })
        assertEquals(2000L, done[0].endMs - done[0].startMs)
    }
}
