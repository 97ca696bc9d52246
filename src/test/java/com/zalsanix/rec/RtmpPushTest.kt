package com.zalsanix.rec

import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J3 against a real RTMP server: Debian's ffmpeg listening, fed through DouyinPusher and RtmpClient. */
@RunWith(RobolectricTestRunner::class)
class RtmpPushTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun ffmpeg(vararg args: String): String {
        val p = ProcessBuilder(*args).redirectErrorStream(true).start()
        return p.inputStream.bufferedReader().readText().also { p.waitFor() }
    }

    /** Annex-B units with their start codes, cut at each 00 00 01. */
    private fun nals(b: ByteArray): List<ByteArray> {
        val starts = (0 until b.size - 3).filter { b[it].toInt() == 0 && b[it + 1].toInt() == 0 && b[it + 2].toInt() == 1 }
            .map { if (it > 0 && b[it - 1].toInt() == 0) it - 1 else it }
        return starts.mapIndexed { i, s -> b.copyOfRange(s, if (i + 1 < starts.size) starts[i + 1] else b.size) }
    }
    private fun type(n: ByteArray) = n[n.indexOfFirst { it.toInt() == 1 } + 1].toInt() and 0x1f

    @Test fun pusherDeliversH264AndAacThatTheServerRecords() {
        val d = tmp.root.absolutePath
        ffmpeg("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15", "-t", "2",
            "-c:v", "libx264", "-bsf:v", "h264_mp4toannexb", "-f", "h264", "$d/in.h264")
        ffmpeg("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", "2",
            "-c:a", "aac", "-f", "adts", "$d/in.aac")
        val units = nals(File("$d/in.h264").readBytes())
        val sps = units.first { type(it) == 7 }; val pps = units.first { type(it) == 8 }
        // A frame ends before a non-slice unit or a slice that starts a picture (first_mb_in_slice 0).
        val frames = mutableListOf<MutableList<ByteArray>>()
        fun vcl(n: ByteArray) = type(n) == 1 || type(n) == 5
        units.filter { type(it) != 7 && type(it) != 8 }.forEach { n ->
            val done = frames.lastOrNull()?.any { vcl(it) } ?: true
            if (done && (!vcl(n) || frames.isEmpty() || n[n.indexOfFirst { it.toInt() == 1 } + 2].toInt() and 0x80 != 0)) frames.add(mutableListOf())
            frames.last().add(n)
        }
        val aac = File("$d/in.aac").readBytes(); val audio = mutableListOf<ByteArray>(); var i = 0
        while (i + 7 <= aac.size) {
            val len = ((aac[i + 3].toInt() and 3) shl 11) or ((aac[i + 4].toInt() and 0xff) shl 3) or ((aac[i + 5].toInt() and 0xe0) shr 5)
            val hdr = if (aac[i + 1].toInt() and 1 == 1) 7 else 9
            audio.add(aac.copyOfRange(i + hdr, i + len)); i += len
        }
        val port = ServerSocket(0).use { it.localPort }
        val server = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-listen", "1", "-i", "rtmp://127.0.0.1:$port/live/key",
            "-c", "copy", "$d/out.flv").redirectErrorStream(true).start()
        val p = DouyinPusher()
        // ffmpeg takes a moment to listen; a refused connect leaves the pusher free to try again.
        assertTrue((1..20).any { p.connect("rtmp://127.0.0.1:$port/live/key"); waitUntil(1000) { p.isAlive() } })
        p.sendVideoHeader(sps, pps); p.sendAudioHeader(byteArrayOf(0x12, 0x08))   // AAC LC, 44.1 kHz, mono
        val events = frames.mapIndexed { k, f -> k * 1000L / 15 to { p.sendVideoSample(k * 1000L / 15, f.any { type(it) == 5 }, f.reduce { a, b -> a + b }) } } +
            audio.mapIndexed { k, a -> k * 1024L * 1000 / 44100 to { p.sendAudioSample(k * 1024L * 1000 / 44100, a) } }
        events.sortedBy { it.first }.forEach { it.second() }
        Thread.sleep(1500)
        p.close()
        assertTrue(server.waitFor(15, TimeUnit.SECONDS))
        val probe = ffmpeg("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=codec_name,nb_read_frames",
            "-of", "csv=p=0", "$d/out.flv").lines().filter { it.isNotBlank() }.sorted()
        assertEquals(listOf("aac,${audio.size}", "h264,${frames.size}"), probe)
    }

    @Test fun refusedConnectLeavesThePusherNotAlive() {
        val port = ServerSocket(0).use { it.localPort }
        val p = DouyinPusher()
        p.connect("rtmp://127.0.0.1:$port/live/key")
        Thread.sleep(1000)
        assertFalse(p.isAlive())
        p.close()
    }
}
