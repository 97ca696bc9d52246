/*
 * Runnable that sends the recorder's callback a recording-thread-exception message built from e,
 * handing callback exceptions to App.logError.
 */
package com.zalsanix.rec

class PrepareThreadErrorEmit(
    private val recorder: SliceRecorder,
    private val e: Throwable
) : Runnable {
    override fun run() {
        // A null e.message appears in the text as the literal "null".
        runCatching { recorder.callback?.onError("录制线程异常：${e.message}") }
            .getOrElse { err -> App.logError("emit", err) }
    }
}
