/*
 * Pushes a recording over RTMP to a real ffmpeg process acting as the server, then probes what
 * that process wrote. The other two tests drive DouyinPusher directly, once against a refused port
 * and once against a listener closed right after connect. The tests need ffmpeg and ffprobe on the
 * path, and a /proc/net/tcp table for the listening check.
 */
package com.zalsanix.rec

import android.Manifest
import android.view.View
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J3 against a real RTMP server: Debian's ffmpeg listening on the URL the stand-in allocator hands out. */
@RunWith(RobolectricTestRunner::class)
class RtmpPushTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Whether something listens on 127.0.0.1:port, read from the kernel's table without connecting. */
    private fun listening(port: Int) = File("/proc/net/tcp").readLines().drop(1).map { it.trim().split(Regex("\\s+")) }
        .any { it[1].endsWith(":%04X".format(port)) && it[3] == "0A" }

    @Test fun recordingPushesH264AndAacThatTheServerRecords() {
        val stub = startStub(tmp.newFolder())
        try {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            addBackCamera(app)
            resetRing()
            Settings.load(app); Settings.clearMatch(app)
            val flv = File(tmp.root, "out.flv")
            // With -listen 1, ffmpeg serves this single URL and copies the received streams into
            // out.flv. It exits once the publisher leaves, and waitFor checks that below.
            val server = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-listen", "1", "-i", "rtmp://127.0.0.1:1935/live/rec-live-1",
                "-c", "copy", flv.path).redirectErrorStream(true).start()
            // The port must be in LISTEN state before the app connects, or the push would be
            // refused.
            assertTrue(waitUntil(5000) { listening(1935) })
            val ctl = openMain()
            val btn = ctl.get().requireViewById<View>(R.id.btnRec)
            btn.performClick()   // the allocator's stream (rec-live-1) is saved, then the push starts with the recording
            assertTrue(Settings.douyinPushOn(app))
            assertEquals("rtmp://127.0.0.1:1935/live/rec-live-1", Settings.douyinRtmpUrl(app))
            assertTrue(waitUntil(15_000) { File(RingBuffer.tempDir(app), "seg_0002.mp4").exists() })
            btn.performClick()
            assertTrue(server.waitFor(15, TimeUnit.SECONDS))
            // -count_frames makes ffprobe decode each stream, so each line reads "codec,frames",
            // for example "h264,57".
            val p = ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=codec_name,nb_read_frames",
                "-of", "csv=p=0", flv.path).redirectErrorStream(true).start()
            val streams = p.inputStream.bufferedReader().readLines().filter { it.isNotBlank() }.map { it.split(",") }
            assertEquals(listOf("aac", "h264"), streams.map { it[0] }.sorted())
            // More than ten frames per stream shows that media flowed, not just headers.
            assertTrue(streams.all { it[1].toInt() > 10 })
            ctl.pause().stop().destroy()
        } finally { stub.stop(); System.clearProperty("rec.server") }
    }

    @Test fun refusedConnectLeavesThePusherNotAlive() {
        // ServerSocket(0) takes a free port, and use closes it right away, so nothing listens
        // there when connect runs.
        val port = ServerSocket(0).use { it.localPort }
        val p = DouyinPusher()
        p.connect("rtmp://127.0.0.1:$port/live/key")
        // Gives the failed connect time to settle before isAlive is checked.
        Thread.sleep(1000)
        assertFalse(p.isAlive())
        p.close()
    }

    @Test fun closeWhileTheConnectIsQueuedLeavesNoConnectionOpen() {
        val port = ServerSocket(0).use { it.localPort }
        val server = ProcessBuilder("ffmpeg", "-v", "error", "-listen", "1", "-i", "rtmp://127.0.0.1:$port/live/key", "-f", "null", "-")
            .redirectErrorStream(true).start()
        try {
            assertTrue(waitUntil(5000) { listening(port) })
            // close follows connect immediately, while the connect may still be pending. The
            // server can only exit if no connection is left open.
            DouyinPusher().apply { connect("rtmp://127.0.0.1:$port/live/key"); close() }
            assertTrue(server.waitFor(10, TimeUnit.SECONDS))   // the server saw the publisher leave
        } finally { server.destroyForcibly() }
    }
}
