/*
 * Keeps application-wide logging. Each log call goes to logcat, to an in-memory buffer of recent
 * lines, and to a queue that a background daemon thread drains in batches into diag.txt under the
 * app's external files directory. Lines in the buffer carry absolute sequence numbers, so a reader
 * can pass back the cursor it last received to linesSince and get only the newer lines, even after
 * older ones were dropped. onCreate must run before anything touches ctx, because ctx backs
 * logDir; onCreate also installs a crash handler that logs before handing off to the previous
 * handler.
 */
package com.zalsanix.rec

import android.app.Application
import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

class App : Application() {
    companion object {
        private const val TAG = "MultiCam"
        /**
         * Assigned in onCreate; because it is lateinit, reading it earlier throws.
         */
        lateinit var ctx: Context
            private set

        // A new formatter on each use, because log is called from many threads at once.
        private val lineFmt get() = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA)
        private val nameFmt get() = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA)
        private const val DIAG_KEEP = 400

        private val bufLock = Any()
        private val bufLines = ArrayList<String>()
        private var bufNext: Long = 0L
        /**
         * Absolute sequence number of bufLines[0]. For example, after 650 records with 600 kept,
         * the floor is 50.
         */
        private var bufFloor: Long = 0L
        private const val BUF_KEEP = 600

        /**
         * Returns a copy of the lines from absolute index from, plus the cursor to pass next time.
         * With floor 100, 600 lines and from 650, start is 550, so it returns 50 lines and cursor
         * 700. A cursor older than the floor is clamped to 0, so dropped lines are skipped
         * silently. A cursor at or past the end gives an empty list and the same cursor.
         */
        fun linesSince(from: Long): Pair<List<String>, Long> {
            synchronized(bufLock) {
                val start = (from - bufFloor).toInt().coerceAtLeast(0)
                if (start >= bufLines.size) return Pair(emptyList(), from)
                val idx = bufLines.size
                return Pair(bufLines.subList(start, idx).toList(), bufFloor + idx)
            }
        }

        private val logQueue = ConcurrentLinkedQueue<String>()
        private val logQueueLock = Any()
        @Volatile private var logThreadStarted = false
        private const val LOG_QUEUE_MAX = 2000

        fun logDir(): File {
            val d = File(ctx.getExternalFilesDir(null), "logs")
            if (!d.exists()) d.mkdirs()
            return d
        }

        fun log(tag: String, msg: String) {
            val line = "${lineFmt.format(Date())} $tag $msg"
            Log.i(TAG, "$tag | $msg")
            record(line); enqueueLog(line)
        }

        /**
         * Error lines go to the buffer but never to diag.txt. The stack trace instead goes to its
         * own file named by tag and second, so two errors with the same tag in the same second
         * share one file. Write failures are swallowed.
         */
        fun logError(tag: String, e: Throwable) {
            Log.e(TAG, "$tag | ${e.message}", e)
            record("${lineFmt.format(Date())} ERROR $tag ${e.message}")
            runCatching {
                val f = File(logDir(), "err_${tag}_${nameFmt.format(Date())}.txt")
                f.writeText("${lineFmt.format(Date())} $tag\n${Log.getStackTraceString(e)}\n")
            }
        }

        private var trimCounter = 0
        private const val TRIM_EVERY = 40

        /**
         * Keeps at most BUF_KEEP lines. At 601 lines one is cut from the front and bufFloor rises
         * by one, so existing cursors still map to the right lines.
         */
        private fun record(line: String) = synchronized(bufLock) {
            bufLines.add(line); bufNext++
            if (bufLines.size > BUF_KEEP) {
                val drop = bufLines.size - BUF_KEEP
                bufLines.subList(0, drop).clear(); bufFloor += drop
            }
        }

        private fun enqueueLog(line: String) {
            synchronized(logQueueLock) {
                logQueue.add(line)
                // The queue is bounded by dropping the oldest lines, not the newest.
                while (logQueue.size > LOG_QUEUE_MAX) logQueue.poll()
                // The writer thread is started lazily, once, under the same lock; the flag is set
                // first, so a failed start is never retried.
                if (!logThreadStarted) {
                    logThreadStarted = true
                    try {
                        Thread({
                            while (true) {
                                val batch = ArrayList<String>(64)
                                synchronized(logQueueLock) {
                                    var n = 0
                                    // At most 64 lines per batch are taken under the lock that
                                    // enqueueLog uses, so polling never runs at the same time as
                                    // its trimming.
                                    while (n < 64) { val s = logQueue.poll() ?: break; batch.add(s); n++ }
                                }
                                if (batch.isEmpty()) { Thread.sleep(200); continue }
                                runCatching {
                                    val f = File(logDir(), "diag.txt")
                                    f.appendText(batch.joinToString("\n", postfix = "\n"))
                                    trimCounter++
                                    if (trimCounter >= TRIM_EVERY) {
                                        trimCounter = 0
                                        // 定期截断 diag.txt，只保留最后 DIAG_KEEP 行
                                        val lines = f.readLines()
                                        if (lines.size > DIAG_KEEP) {
                                            f.writeText(lines.takeLast(DIAG_KEEP).joinToString("\n", postfix = "\n"))
                                        }
                                    }
                                }
                            }
                        }, "log-writer").apply { isDaemon = true; start() }
                    } catch (_: Throwable) {}
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        ctx = this
        // The previous handler is kept and called after logging, so the platform's normal crash
        // handling still runs.
        val def = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            logError("CRASH", e); def?.uncaughtException(t, e)
        }
    }
}
