/*
 * Runnable that sends the recorder's callback a parameter-switch-failure message built from e,
 * handing callback exceptions to App.logError.
 */
package com.zalsanix.rec

class ReconfigureErrorEmit(
    private val recorder: SliceRecorder,
    private val e: Throwable
) : Runnable {
    override fun run() {
        // A null e.message appears in the text as the literal "null".
        runCatching { recorder.callback?.onError("切换参数失败：${e.message}") }
            .getOrElse { err -> App.logError("emit", err) }
    }
}
