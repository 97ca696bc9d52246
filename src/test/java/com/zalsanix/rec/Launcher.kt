/*
 * Starts the app here: `mvn -q test -Dtest=Launcher`. Robolectric builds the manifest's launcher
 * activity (a back camera added, permissions granted, the preview's surface up as a window gives
 * it), lets it run a few seconds against the stand-in server of stubs/ when one listens on
 * 127.0.0.1:8765, prints the texts on screen and saves a picture of it to target/main-screen.png.
 * Not part of the test run (no *Test name).
 */
package com.zalsanix.rec

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.Socket
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land")
class Launcher {
    @Test fun run() {
        val stubUp = runCatching { Socket("127.0.0.1", 8765).close() }.isSuccess
        if (stubUp) System.setProperty("rec.server", "http://127.0.0.1:8765")
        println("stand-in server: " + if (stubUp) "http://127.0.0.1:8765" else "not running (java stubs/StubServer.java)")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        addBackCamera(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val a = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java), launch).setup().get()
        showPreview(a as MainActivity)
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
        val root = a.window.decorView
        texts(root).forEach { println(it) }
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File("target/main-screen.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: ${png.absolutePath}")
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
