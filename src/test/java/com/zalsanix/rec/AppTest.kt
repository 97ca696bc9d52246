package com.zalsanix.rec

import android.Manifest
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test fun launcherOpensMainScreenAsksPermissionsAndLogsToDiag() {
        System.setProperty("rec.server", "http://127.0.0.1:9")   // nothing listens: every call fails fast
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("未连接", a.findViewById<TextView>(R.id.txtStatus).text.toString())
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        App.log("AppTest", "hello diag")
        assertTrue(waitUntil { File(App.logDir(), "diag.txt").let { it.exists() && "hello diag" in it.readText() } })
    }

    @Test fun buttonsOpenRecordingsListAndSettings() {
        System.setProperty("rec.server", "http://127.0.0.1:9")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<android.view.View>(R.id.btnFiles).performClick()
        assertEquals(VideoListActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.findViewById<android.view.View>(R.id.btnSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun logErrorWritesItsOwnFileAndLinesSinceReturnsOnlyNewerLines() {
        val (_, cursor) = App.linesSince(0)
        App.log("AppTest", "one"); App.log("AppTest", "two")
        val (lines, next) = App.linesSince(cursor)
        assertEquals(listOf("one", "two"), lines.map { it.substringAfterLast(' ') })
        assertEquals(cursor + 2, next)
        assertEquals(0, App.linesSince(next).first.size)
        App.logError("Boom", IllegalStateException("bad"))
        val err = App.logDir().listFiles()!!.single { it.name.startsWith("err_Boom_") }
        assertTrue(err.readText().contains("IllegalStateException: bad"))
    }

    /** aapt2 must give every resource the id that the committed R.java holds for it. */
    @Test fun linkedResourcesKeepTheCommittedIds() {
        var checked = 0
        for (type in R::class.java.classes) for (f in type.fields) {
            val name = if (type.simpleName == "style") f.name.replace('_', '.') else f.name
            val id = ctx.resources.getIdentifier(name, type.simpleName, ctx.packageName)
            if (id == 0) continue
            assertEquals("${type.simpleName}/$name", f.getInt(null), id); checked++
        }
        assertTrue(checked > 60)
    }
}
