/*
 * Runnable that sends the recorder's callback an initialization-failure message containing e's
 * message, handing callback exceptions to App.logError.
 */
package com.zalsanix.rec

class PrepareInitErrorEmit(
    private val recorder: SliceRecorder,
    private val e: Throwable
) : Runnable {
    override fun run() {
        // A null e.message appears in the text as the literal "null".
        runCatching { recorder.callback?.onError("初始化失败：${e.message}") }
            .getOrElse { err -> App.logError("emit", err) }
    }
}
