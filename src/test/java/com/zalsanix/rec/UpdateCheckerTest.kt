package com.zalsanix.rec

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    @get:Rule val tmp = TemporaryFolder()
    private var stub: StubServer? = null
    @After fun stop() { stub?.stop() }

    @Test fun startupCheckOffersNewerVersionAndLaterSkipsIt() {
        stub = startStub(tmp.newFolder())
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Moves the looper clock 1.6 s forward before polling, so the startup check has had its
        // chance to post the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertTrue(waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null })
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("发现新版本 v9.9.9-stub", shadowOf(dlg).title.toString())
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()   // 以后再说
        shadowOf(Looper.getMainLooper()).idle()   // the dialog hands the click on through the looper
        UpdateHelper.checkAndPrompt(a)
        assertTrue(waitUntil { ShadowToast.showedToast("已是最新版本") })   // the discover toast may come later
    }

    @Test fun failedCheckShowsItsError() {
        // Nothing is expected to listen on port 9, so the check fails.
        System.setProperty("rec.server", "http://127.0.0.1:9")
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        a.findViewById<android.view.View>(R.id.btnUpdate).performClick()
        // getTextOfLatestToast is null until any toast appears, hence the safe call compared with
        // true.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("检查失败：") == true })
    }

    @Test fun downloadWritesTheApkWithProgressThenInstallsThroughFileProvider() {
        stub = startStub(tmp.newFolder())
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Allowing package installs makes downloadAndInstall fetch the file instead of opening the
        // settings screen.
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        // Version code 999 gives the file name rec-999.apk asserted below; the URL is the stub's
        // copy of the APK.
        val info = UpdateChecker.UpdateInfo(999, "9.9.9-stub", "", stub!!.base() + "/rec/rec-stub-update.apk")
        UpdateHelper.downloadAndInstall(a, info)
        // The download runs off the main thread, so the test polls until an activity start is
        // recorded.
        assertTrue(waitUntil { shadowOf(a).peekNextStartedActivity() != null })
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("content://com.zalsanix.rec.fileprovider/update/rec-999.apk", i.data.toString())
        val pd = ShadowAlertDialog.getLatestAlertDialog()
        // The progress dialog reached 100% and was dismissed before the install started.
        assertEquals("100%", shadowOf(pd).message.toString()); assertFalse(pd.isShowing)
        val apk = File(a.getExternalFilesDir(null), "update/rec-999.apk")
        assertArrayEquals(File("stubs/rec-stub-update.apk").readBytes(), apk.readBytes())
    }

    @Test fun withoutInstallPermissionTheSettingsScreenOpens() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        shadowOf(a.packageManager).setCanRequestPackageInstalls(false)
        UpdateHelper.downloadAndInstall(a, UpdateChecker.UpdateInfo(2, "2", "", "http://127.0.0.1:9/x.apk"))
        // Read without waiting, so the redirect to settings happens during the call itself.
        val i = shadowOf(a).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.action)
        assertEquals("package:com.zalsanix.rec", i.data.toString())
    }
}
