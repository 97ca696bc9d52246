/*
 * MainActivity with a camera in Robolectric's CameraManager, the permissions granted and the
 * device stand-ins of stubs/ (camera frames, no-op GL, H.264/AAC encoders, microphone): the surface
 * callback prepares the recorder, btnRec records slices into the idle ring, free mode unlinks a
 * match, and exit seals and ends the process. Every server address points at a closed local port,
 * so each server call fails at once.
 */
package com.zalsanix.rec

import android.Manifest
import android.content.DialogInterface
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityRecordTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        System.setProperty("rec.server", "http://127.0.0.1:1")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        addBackCamera(app)
        resetRing()
        Settings.load(app)
    }
    @After fun unsetServer() { System.clearProperty("rec.server") }

    private fun slices(dir: File) = dir.list().orEmpty().filter { it.startsWith("seg_") }.sorted()

    @Test fun recordsSlicesIntoTheRingWithoutAMatchAndStopClosesTheLast() {
        Settings.clearMatch(app)
        val ctl = openMain()
        val a = ctl.get()
        val ring = RingBuffer.tempDir(a)
        val btn = a.requireViewById<View>(R.id.btnRec)
        btn.performClick()
        assertTrue(ShadowToast.showedToast("未连接比赛 · 直接直播（画面不按局归档）"))
        assertEquals("保存中", a.requireViewById<TextView>(R.id.txtStatus).text.toString())
        assertTrue(waitUntil(15_000) { "seg_0002.mp4" in slices(ring) })
        assertEquals(listOf("seg_0001.mp4", "seg_0002.mp4"), slices(ring).take(2))
        // The slice open at the stop is closed as an mp4; no .part stays behind.
        val closed = slices(ring).count { it.endsWith(".mp4") }
        btn.performClick()
        assertEquals(R.drawable.btn_rec_bg, shadowOf(btn.background).createdFromResId)
        assertTrue(waitUntil { slices(ring).none { it.endsWith(".part") } && slices(ring).size > closed })
        ctl.pause().stop().destroy()
    }

    @Test fun freeModeUnlinksWhileRecordingAndExitSealsTheGameThenEndsTheProcess() {
        Settings.matchCode = "M1"; Settings.matchPwd = "pw"; Settings.court = 3; Settings.save(app)
        val ctl = openMain()
        val a = ctl.get()
        val status = a.requireViewById<TextView>(R.id.txtStatus)
        a.requireViewById<View>(R.id.btnRec).performClick()
        assertTrue(waitUntil { RingBuffer.isLoaded() && RingBuffer.currentGameNo() == 1 })
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val cam = Storage.gameDir(a, day, "M1", 3, 1, "cam0")
        assertTrue(waitUntil(15_000) { File(cam, "seg_0001.mp4").exists() })

        fun confirm(id: Int) {
            a.requireViewById<View>(id).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        confirm(R.id.btnFree)
        assertEquals("", Settings.matchCode); assertEquals("保存中", status.text.toString())
        assertTrue(RingBuffer.isManualStop())

        confirm(R.id.btnExit)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(waitUntil { ShadowProcess.wasKilled(Process.myPid()) })
        assertTrue(File(cam.parentFile, "session.json").exists())
        assertTrue(a.isFinishing)
        ctl.pause().stop().destroy()   // ends the poll thread, which a real kill would have ended
    }
}
