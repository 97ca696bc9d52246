/*
 * Handles camera2 session configuration results, acting only when myGen still equals
 * recorder.sessionGen and cam is still recorder.camera. A current configured session is stored on
 * the recorder and its repeating request is started. A current failure calls retryCamera, and
 * every path clears recorder.sessionConfiguring.
 */
package com.zalsanix.rec

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice

class RebuildSessionCallback(
    private val myGen: Int,
    private val recorder: SliceRecorder,
    private val cam: CameraDevice
) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(s: CameraCaptureSession) {
        // The generation check runs first; on a mismatch the stale session is closed rather than
        // stored.
        if (myGen != recorder.sessionGen) {
            App.log("SliceRecorder", "session configured (stale gen=$myGen cur=${recorder.sessionGen}, ignore)")
            recorder.sessionConfiguring = false
            runCatching { s.close() }
            return
        }
        if (cam !== recorder.camera) {
            App.log("SliceRecorder", "session configured (stale, ignore)")
            recorder.sessionConfiguring = false
            return
        }
        recorder.session = s
        recorder.sessionConfiguring = false
        App.log("SliceRecorder", "session configured")
        recorder.startRepeating(s)
    }
    override fun onConfigureFailed(s: CameraCaptureSession) {
        // The flag is cleared before the stale checks, so it is reset on every failure path.
        recorder.sessionConfiguring = false
        if (myGen != recorder.sessionGen) {
            App.log("SliceRecorder", "session configure FAILED (stale gen=$myGen, ignore)")
            return
        }
        if (cam !== recorder.camera) { App.log("SliceRecorder", "session configure FAILED (stale, ignore)"); return }
        App.log("SliceRecorder", "session configure FAILED")
        recorder.retryCamera()
    }
    override fun onClosed(s: CameraCaptureSession) {
        recorder.sessionConfiguring = false
        App.log("SliceRecorder", "session closed")
    }
}
