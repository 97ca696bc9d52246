package com.zalsanix.rec

import android.Manifest
import android.widget.TextView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** The main screen's polling against the stand-in: court 1 of 8812 plays game 2 at 15:12. */
@RunWith(RobolectricTestRunner::class)
class MainActivityPollTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var stub: StubServer
    private lateinit var dataDir: File
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { dataDir = tmp.newFolder(); stub = startStub(dataDir); resetRing() }
    @After fun tearDown() { stub.stop(); System.clearProperty("rec.server"); Settings.cosOn = false }

    private fun link() { Settings.matchCode = "8812"; Settings.matchPwd = "1234"; Settings.court = 1; Settings.matchTitle = "静安春季双打联赛" }

    @Test fun pollAutoLoadsTheGameWhileRecordingWithItsPreRollAndSealsItWhenItEnds() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        addBackCamera(app)
        val ctl = openMain()
        val a = ctl.get()
        Settings.cosOn = true   // backup on
        a.findViewById<android.view.View>(R.id.btnRec).performClick()   // no match yet: records into the ring
        val ring = RingBuffer.tempDir(app)
        assertTrue(waitUntil(15_000) { File(ring, "seg_0001.mp4").exists() })
        link()
        assertTrue(waitUntil(10_000) { RingBuffer.isLoaded() && RingBuffer.currentGameNo() == 2 })
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val cam = Storage.gameDir(app, day, "8812", 1, 2, "cam0")
        // The ring's slices are carried in first as the pre-roll, then the game's own slices follow.
        assertTrue(waitUntil { !File(ring, "seg_0001.mp4").exists() && File(cam, "seg_0001.mp4").exists() })
        val carried = Storage.videos(cam).size
        assertTrue(waitUntil(10_000) { File(cam, "session.json").let { it.exists() && it.readText().contains("seg_%04d.mp4".format(carried + 1)) } })

        // Unticked in settings, the score burn is handed to the recorder when the screen resumes.
        Settings.burnScore = false; Settings.save(app)
        ctl.pause().resume()
        val burner = SliceRecorder::class.java.getDeclaredField("burner").apply { isAccessible = true }.get(recorderOf(a))
        assertEquals(false, ScoreBurner::class.java.getDeclaredField("enabled").apply { isAccessible = true }.get(burner))

        val data = File(dataDir, "data.json")
        data.writeText(data.readText().replace("\"status\": \"ongoing\", \"score_a\": 15, \"score_b\": 12", "\"status\": \"ongoing\", \"score_a\": 21, \"score_b\": 15"))
        assertTrue(waitUntil(10_000) { a.findViewById<TextView>(R.id.txtScore).text.toString() == "飞羽队  21 : 15  追光队" })
        // The game's 10 s tail is recorded into its folder, then the recorder goes back to the ring.
        val inRing = Storage.videos(ring).size
        assertTrue(waitUntil(20_000) { !RingBuffer.isLoaded() && Storage.videos(ring).size > inRing })
        // The sealed game is assembled from its slices, uploaded and reported.
        val key = CosBackup.keyForGameVideo(cam.parentFile!!, "game_02.mp4")!!
        assertTrue(waitUntil(20_000) { key in stub.keys() && stub.reports().any { JSONObject(it).optString("cos_key") == key } })
        val video = samplesOf(stub.fileFor(key))
        assertEquals(setOf("video/avc", "audio/mp4a-latm"), video.map { it.first }.toSet())
        assertEquals(Storage.videos(cam).sumOf { samplesOf(it).size }, video.size)
        video.groupBy { it.first }.values.forEach { t -> assertTrue(t.zipWithNext().all { (x, y) -> y.second > x.second }) }
        ctl.pause().stop().destroy()
    }

    @Test fun matchCardShowsTitleScorePlayersAndNextGame() {
        link(); Settings.save(app)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val title = a.findViewById<TextView>(R.id.txtMatchTitle)
        assertTrue(waitUntil(10_000) { title.text.endsWith("共 3 局") })
        assertEquals("8812 · 静安春季双打联赛 · 等待第 2 局开始 / 共 3 局", title.text.toString())
        assertEquals("飞羽队  15 : 12  追光队", a.findViewById<TextView>(R.id.txtMatchScore).text.toString())
        assertEquals("张伟/李强  vs  周航/陈晨", a.findViewById<TextView>(R.id.txtMatchPlayers).text.toString())
        assertEquals("即将上场（第 2 局）：张伟/李强  vs  陈晨/周航", a.findViewById<TextView>(R.id.txtNextGame).text.toString())
    }

    @Test fun discoverToastNamesAnotherOngoingMatch() {
        link(); Settings.save(app)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(waitUntil(10_000) { ShadowToast.showedToast("发现新比赛：静安混双邀请赛（8813）") })
    }
}
