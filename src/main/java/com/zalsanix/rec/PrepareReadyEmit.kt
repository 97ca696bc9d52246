/*
 * Runnable that signals readiness to the recorder's callback when one is set, handing any thrown
 * exception to App.logError.
 */
package com.zalsanix.rec

class PrepareReadyEmit(private val recorder: SliceRecorder) : Runnable {
    override fun run() {
        runCatching { recorder.callback?.onReady() }
            .getOrElse { err -> App.logError("emit", err) }
    }
}
