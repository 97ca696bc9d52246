/*
 * RebuildSessionCallback against a SliceRecorder prepared on Robolectric's camera and the device
 * stand-ins of stubs/: only the current generation on the current camera is stored or retried.
 */
package com.zalsanix.rec

import android.graphics.SurfaceTexture
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class RebuildSessionCallbackTest {
    @Test fun onlyTheCurrentGenerationOnTheCurrentCameraCounts() {
        val app = RuntimeEnvironment.getApplication()
        addBackCamera(app)
        val errors = mutableListOf<String>()
        val r = SliceRecorder(Handler(Looper.getMainLooper()))
        r.setCallback(object : SliceRecorder.Callback {
            override fun onSlice(file: File, index: Int, startMs: Long, endMs: Long, bytes: Long) {}
            override fun onError(msg: String) { errors += msg }
        })
        r.prepare(app, RecParams())
        val preview = Surface(SurfaceTexture(0))
        r.setPreview(preview)
        assertTrue(waitUntil { r.session != null })
        assertEquals(emptyList<String>(), errors)
        // Captured so the later assertSame checks can tell whether a callback replaced the camera
        // or the session.
        val cam1 = r.camera!!; val s1 = r.session; val gen = r.sessionGen
        // A session object distinct from s1, so assertSame shows whether a callback stored it.
        val other = Shadow.newInstanceOf(CameraCaptureSessionImpl::class.java)

        // Set before the stale callback, so the assertFalse below shows that even an ignored
        // onConfigured clears the flag.
        r.sessionConfiguring = true
        RebuildSessionCallback(gen - 1, r, cam1).onConfigured(other)      // an older build
        assertSame(s1, r.session); assertFalse(r.sessionConfiguring)

        // A failure for the current generation on the current camera is retried: the wait expects
        // a new camera object and a fresh session.
        RebuildSessionCallback(gen, r, cam1).onConfigureFailed(other)     // current: camera reopened
        assertTrue(waitUntil { r.camera.let { it != null && it !== cam1 } && r.session != null })
        val cam2 = r.camera; val s2 = r.session
        // The generation is read afresh so it matches, but cam1 is no longer the recorder's
        // camera; neither callback may change anything.
        RebuildSessionCallback(r.sessionGen, r, cam1).onConfigured(other) // the closed camera
        RebuildSessionCallback(r.sessionGen, r, cam1).onConfigureFailed(other)
        // The sleep gives other threads time to post their work, and waitUntil with a false
        // condition idles the main looper for about 100 ms so that work runs before the checks.
        Thread.sleep(200); waitUntil(100) { false }
        assertSame(s2, r.session); assertSame(cam2, r.camera)
        r.release(); preview.release()
    }
}
