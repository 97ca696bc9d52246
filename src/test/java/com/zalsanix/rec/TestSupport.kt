/*
 * Test helpers: the stand-in server of stubs/ on a free port with a copy of its data (rec.server
 * points the app at it), and waiting for work that the app does on its own threads.
 */
package com.zalsanix.rec

import android.os.Looper
import java.io.File
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

fun startStub(dir: File): StubServer {
    dir.mkdirs()
    listOf("data.json", "rec-stub-update.apk").forEach { File("stubs", it).copyTo(File(dir, it), true) }
    return StubServer.start(0, File(dir, "data.json"), File(dir, "storage")).also { System.setProperty("rec.server", it.base()) }
}

/** Runs the main looper until [ok] holds, for up to [ms]; returns whether it did. */
fun waitUntil(ms: Long = 8000, ok: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (ok()) return true
        Thread.sleep(20)
    }
    return ok()
}
