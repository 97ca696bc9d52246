/*
 * Test helpers: the stand-in server of stubs/ on a free port with a copy of its data (rec.server
 * points the app at it), and waiting for work that the app does on its own threads.
 */
package com.zalsanix.rec

import android.app.Application
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Looper
import android.view.TextureView
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import stubs.StubServer

fun startStub(dir: File): StubServer {
    dir.mkdirs()
    listOf("data.json", "rec-stub-update.apk").forEach { File("stubs", it).copyTo(File(dir, it), true) }
    return StubServer.start(0, File(dir, "data.json"), File(dir, "storage")).also { System.setProperty("rec.server", it.base()) }
}

/** Adds back camera "0" to Robolectric's CameraManager. */
fun addBackCamera(app: Application) {
    val cam = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(cam).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", cam)
}

/**
 * RingBuffer and the app's files outlive a test: no recordings, and the ring back to idle, nothing
 * sealed, no manual stop and no cached game folder.
 */
fun resetRing() {
    Storage.root(RuntimeEnvironment.getApplication()).deleteRecursively()
    listOf("loaded" to false, "manualStop" to false, "lastSealedGameNo" to 0, "lastGameDir" to null).forEach { (f, v) ->
        RingBuffer::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, v)
    }
}

/**
 * Runs the main looper until [ok] holds, for up to [ms]; returns whether it did. Robolectric's
 * clock moves along with real time here, so delayed tasks (the 2 s score poll) come due.
 */
fun waitUntil(ms: Long = 8000, ok: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (ok()) return true
        Thread.sleep(20)
    }
    return ok()
}

/** What MediaExtractor reads back from [f], every track selected: each sample's (mime, time in us, size). */
fun samplesOf(f: File): List<Triple<String, Long, Int>> {
    val ex = MediaExtractor().apply { setDataSource(f.absolutePath) }
    val mimes = (0 until ex.trackCount).map { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!! }
    mimes.indices.forEach { ex.selectTrack(it) }
    val buf = ByteBuffer.allocate(1 shl 20)
    val out = mutableListOf<Triple<String, Long, Int>>()
    while (true) {
        val n = ex.readSampleData(buf, 0)
        if (n < 0) break
        out += Triple(mimes[ex.sampleTrackIndex], ex.sampleTime, n)
        ex.advance()
    }
    ex.release()
    return out
}

/** MainActivity's recorder, which it keeps private. */
fun recorderOf(a: MainActivity) = MainActivity::class.java.getDeclaredField("rec").apply { isAccessible = true }.get(a) as SliceRecorder

/** The window's part: the preview's surface becomes available, and the recorder's camera session starts. */
fun showPreview(a: MainActivity) {
    val st = SurfaceTexture(0)
    a.requireViewById<TextureView>(R.id.preview).setSurfaceTexture(st)
    a.onSurfaceTextureAvailable(st, 1920, 1080)
    check(waitUntil { recorderOf(a).session != null })
}

/** The main screen with its preview surface up and the recorder's camera session running. */
fun openMain(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also { showPreview(it.get()) }
