/*
 * MainActivity with a camera in Robolectric's CameraManager and the permissions granted: the
 * surface callback prepares the recorder (no GL here: a toast, the camera goes into the preview),
 * btnRec starts and stops with a linked match, free mode unlinks it, and exit ends the process.
 * Every server address points at a closed local port, so each server call fails at once.
 */
package com.zalsanix.rec

import android.Manifest
import android.content.DialogInterface
import android.graphics.SurfaceTexture
import android.os.Looper
import android.os.Process
import android.view.TextureView
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityRecordTest {
    @After fun unsetServer() { System.clearProperty("rec.server") }

    @Test fun previewRecordFreeModeAndExit() {
        System.setProperty("rec.server", "http://127.0.0.1:1")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        addBackCamera(app)
        Settings.load(app); Settings.matchCode = "M1"; Settings.matchPwd = "pw"; Settings.court = 3; Settings.save(app)
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = ctl.get()
        val st = SurfaceTexture(0)
        a.requireViewById<TextureView>(R.id.preview).setSurfaceTexture(st)
        a.onSurfaceTextureAvailable(st, 1920, 1080)
        val rec = MainActivity::class.java.getDeclaredField("rec").apply { isAccessible = true }.get(a) as SliceRecorder
        assertTrue(waitUntil { rec.session != null })
        assertTrue(ShadowToast.showedToast("初始化失败：GL 不可用"))

        val status = a.requireViewById<TextView>(R.id.txtStatus)
        val btn = a.requireViewById<View>(R.id.btnRec)
        fun bg() = shadowOf(btn.background).createdFromResId
        btn.performClick()
        assertEquals("保存中", status.text.toString()); assertEquals(R.drawable.btn_rec_stop_bg, bg())
        assertTrue(waitUntil { RingBuffer.isLoaded() && RingBuffer.currentGameNo() == 1 })
        // Recording needs GL too: it reports and the screen goes on.
        assertTrue(waitUntil { ShadowToast.showedToast("录制启动失败：GL 不可用，无法编码画面") })
        btn.performClick()
        assertEquals("预览中", status.text.toString()); assertEquals(R.drawable.btn_rec_bg, bg())
        assertTrue(RingBuffer.isManualStop())

        fun confirm(id: Int) {
            a.requireViewById<View>(id).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        confirm(R.id.btnFree)
        assertEquals("", Settings.matchCode); assertEquals("未连接", status.text.toString())

        confirm(R.id.btnExit)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(waitUntil { ShadowProcess.wasKilled(Process.myPid()) })
        assertTrue(a.isFinishing)
        ctl.pause().stop().destroy()   // ends the poll thread, which a real kill would have ended
    }
}
