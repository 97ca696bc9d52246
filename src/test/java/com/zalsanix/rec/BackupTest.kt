package com.zalsanix.rec

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

/** J19 against the stand-in server; slices are written through MediaMuxer, as the recorder writes them. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var stub: StubServer
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        stub = startStub(tmp.newFolder())
        Settings.load(ctx)
        Settings.cosOn = true; Settings.matchCode = "8812"; Settings.matchPwd = "1234"; Settings.court = 1; Settings.channel = 2
        RingBuffer.init(ctx)
        resetRing()
    }

    @After fun tearDown() { Settings.cosOn = false; stub.stop() }

    /** Two key frames of video, at 0 and 1 s, muxed into [f]. */
    private fun mux(f: File, index: Int) = MediaMuxer(f.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).run {
        val track = addTrack(MediaFormat.createVideoFormat("video/avc", 320, 240))
        start()
        for (s in 0..1) writeSampleData(track, ByteBuffer.wrap(ByteArray(2048) { (it * index).toByte() }),
            MediaCodec.BufferInfo().apply { set(0, 2048, s * 1_000_000L, MediaCodec.BUFFER_FLAG_KEY_FRAME) })
        stop(); release()
    }

    /** One recorded slice, as SliceRecorder hands it on: the .part file from fileFor renamed to .mp4. */
    private fun slice(index: Int, part: File = RingBuffer.fileFor(ctx, index)!!): File {
        mux(part, index)
        val mp4 = File(part.path.removeSuffix(".part") + ".mp4").also { part.renameTo(it) }
        val now = System.currentTimeMillis()
        RingBuffer.onSlice(ctx, mp4, index, now - 2000, now, mp4.length())
        return mp4
    }

    private fun load(game: Int) { RingBuffer.setLoaded(ctx, "8812", 1, game); assertTrue(waitUntil { RingBuffer.isLoaded() }) }
    private fun reports(kind: String) = stub.reports().map { JSONObject(it) }.filter { it.optString("media_kind") == kind }
    private fun sealedOf(layer: File) = runCatching { JSONObject(File(layer, "session.json").readText()) }.getOrNull()
    private fun setPrivate(obj: Any, field: String, v: Any) =
        obj.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(null, v)

    @Test fun preRollAndGameSlicesLandUnderTheirKeysAndTheLiveWindowIsPublished() {
        slice(1)
        val recording = RingBuffer.fileFor(ctx, 7)!!
        load(2)   // the ring slice is carried into the game as its pre-roll
        assertTrue(waitUntil { Storage.videos(RingBuffer.tempDir(ctx)).isEmpty() })
        val finishing = System.currentTimeMillis()
        val late = slice(7, recording)   // a ring slice that finishes after the load is carried in too, as seg_0002
        assertTrue(waitUntil { !late.exists() })
        val mp4 = slice(3)
        val key = CosBackup.keyForGame(mp4)!!
        val carried = listOf("seg_0001.mp4", "seg_0002.mp4").map { CosBackup.keyForGame(File(mp4.parentFile, it))!! }
        fun live() = runCatching { JSONObject(stub.fileFor("rec2/live/current.json").readText()) }.getOrNull()
        // The live window ends with the newest slice once its upload is published.
        assertTrue(waitUntil { stub.keys().containsAll(carried + listOf(key, "rec2/live/slot2.json")) &&
            live()?.getJSONArray("slices")?.let { it.getString(it.length() - 1) } == key.removePrefix("rec2/") })
        assertArrayEquals(mp4.readBytes(), stub.fileFor(key).readBytes())
        assertFalse(File(RingBuffer.tempDir(ctx), "session.json").exists())
        assertEquals(2, live()!!.getInt("channel"))
        // The carried slice keeps the times it was recorded with, not its file's.
        val listed = JSONObject(File(mp4.parentFile, "session.json").readText()).getJSONArray("slices")
        assertTrue((0 until listed.length()).map { listed.getJSONObject(it) }.single { it.getString("file") == "seg_0002.mp4" }.getLong("start_ms") < finishing - 1000)
    }

    @Test fun tailEndSealUploadsJsonAndAssembledVideoButTheImmediateSealStaysLocal() {
        load(3)
        val layer = slice(1).parentFile!!.parentFile!!
        slice(2)
        val armed = System.currentTimeMillis()
        RingBuffer.clearLoaded(ctx)
        assertTrue(waitUntil { sealedOf(layer) != null })
        assertEquals(2, sealedOf(layer)!!.getInt("slice_count"))
        assertTrue(stub.keys().none { it.endsWith("session.json") })
        Thread.sleep(10_100 - (System.currentTimeMillis() - armed))   // RingBuffer's 10 s tail
        assertEquals(RingBuffer.tempDir(ctx), slice(3).parentFile)
        val video = GameAssembler.outFile(layer, 3)
        val keys = listOf(CosBackup.keyForGameJson(layer, "session.json")!!, CosBackup.keyForGameVideo(layer, video.name)!!)
        assertTrue(waitUntil(20_000) { stub.keys().containsAll(keys) && reports("game").isNotEmpty() })
        // Each slice's samples follow the last one's, one sample gap later.
        assertEquals(listOf(0L, 1_000_000L, 2_000_000L, 3_000_000L), samplesOf(stub.fileFor(keys[1])).map { it.second })
        assertFalse(GameAssembler.pendingFile(layer).exists())
    }

    @Test fun aClearFollowedAtOnceByTheNextMatchSealsTheOldGameAsItWas() {
        load(3)
        val layer = slice(1).parentFile!!.parentFile!!
        val io = RingBuffer::class.java.getDeclaredField("io").apply { isAccessible = true }.get(null) as ExecutorService
        val gate = CountDownLatch(1)
        io.execute { gate.await() }   // both requests queue while the ring is busy
        RingBuffer.clearLoaded(ctx)
        RingBuffer.setLoaded(ctx, "8812", 1, 4, RingBuffer.MatchMeta(matchupId = "next"))
        gate.countDown()
        assertTrue(waitUntil { RingBuffer.currentGameNo() == 4 && sealedOf(layer) != null })
        val sealed = sealedOf(layer)!!
        assertEquals("", sealed.getString("matchup_id"))
        assertTrue(sealed.getJSONArray("slices").getJSONObject(0).getLong("start_ms") < File(layer, "cam0/seg_0001.mp4").lastModified() - 1000)
    }

    @Test fun aLongGameKeepsItsNewestSlices() {
        val cam = Storage.gameDir(ctx, SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()), "8812", 1, 6, "cam0").apply { mkdirs() }
        for (i in 1..150) File(cam, "seg_%04d.mp4".format(i)).apply { writeText("x"); setLastModified(1_000_000L * i) }
        load(6)
        val newest = slice(1)
        assertTrue(waitUntil { !File(cam, "seg_0001.mp4").exists() })
        assertEquals(150, Storage.videos(cam).size)
        assertTrue(newest.exists())
    }

    @Test fun flushCallsBackOnceTheGameIsSealedAndMarkedPending() {
        load(5)
        val layer = slice(1).parentFile!!.parentFile!!
        var pendingAtDone: Boolean? = null
        RingBuffer.flush(ctx) { pendingAtDone = GameAssembler.pendingFile(layer).exists() }
        assertTrue(waitUntil { pendingAtDone != null })
        assertTrue(pendingAtDone!!)
    }

    @Test fun idleRingSendsOneWaitUploadPerInterval() {
        slice(1)
        Thread.sleep(500)
        assertTrue(reports("waiting").isEmpty())
        setPrivate(RingBuffer, "lastWaitUploadMs", System.currentTimeMillis() - 120_001)
        slice(2); slice(3)
        assertTrue(waitUntil { reports("waiting").isNotEmpty() })
        Thread.sleep(500)
        assertEquals(1, reports("waiting").size)
        assertTrue(stub.keys().any { it.startsWith("rec2//8812_1/linshi/") })
    }

    @Test fun resumeUploadsAGameLeftPendingAndClearsIt() {
        val cam = Storage.gameDir(ctx, "20261201", "8812", 1, 4, "cam0").apply { mkdirs() }
        mux(File(cam, "seg_0001.mp4"), 1)
        val layer = cam.parentFile!!
        GameAssembler.pendingFile(layer).createNewFile()
        setPrivate(CosBackup, "resumed", false)
        CosBackup.resume(ctx)
        val key = CosBackup.keyForGameVideo(layer, GameAssembler.outFile(layer, 4).name)!!
        assertTrue(waitUntil { key in stub.keys() && !GameAssembler.pendingFile(layer).exists() })
    }
}
