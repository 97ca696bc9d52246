/*
 * Pushes encoded H.264 video and AAC audio to an RTMP server. Public methods only post work to one
 * HandlerThread, so connect, the headers and the samples run in posting order there, and the
 * blocking RtmpClient calls stay off the caller's thread. Samples that arrive while more than
 * QUEUE_MAX sample tasks are pending are dropped before posting. After any send failure, the
 * connection is dropped and every queued task returns without sending until connect is called
 * again. close is final.
 */
package com.zalsanix.rec

import android.os.Handler
import android.os.HandlerThread
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger

/**
 * 抖音 RTMP 旁路推流。
 * 调用方线程只做入队，独立的发送线程做阻塞的 RTMP 写出；
 * 待发送数超过 QUEUE_MAX 时直接丢帧。
 */
class DouyinPusher {
    private val TAG = "DouyinPusher"

    private val senderThread = HandlerThread("douyin-push").apply { start() }
    private val h = Handler(senderThread.looper)

    /**
     * Set only on the sender thread, after a successful connect; cleared by markDead and close.
     */
    @Volatile private var client: RtmpClient? = null
    @Volatile private var closed = false
    @Volatile private var alive: Boolean = false

    /**
     * Counts only posted sample tasks that have not finished; header tasks are not counted.
     */
    private val pending = AtomicInteger(0)
    private val dropped = AtomicInteger(0)
    private val QUEUE_MAX = 120

    /**
     * Recorded even when connect aborts right after.
     */
    @Volatile private var curUrl: String = ""

    fun isAlive(): Boolean = alive

    fun lastUrl(): String = curUrl

    /** 连接并发布。url 为完整 RTMP 地址（含应用/密钥，如 rtmp://host:port/app/key） */
    fun connect(url: String) {
        App.log(TAG, "connect() called url='$url' closed=$closed")
        curUrl = url
        // Nothing is posted here, so alive and client keep their previous values.
        if (closed || url.isBlank()) {
            App.log(TAG, "connect ABORT: closed=$closed urlBlank=${url.isBlank()}")
            return
        }
        h.post {
            try {
                val trimmed = url.trim()
                // 日志里显式打出解析出的 host/port，方便查"连到没"
                val hostPort = trimmed.substringAfter("://").substringBefore('/')
                val host = hostPort.substringBefore(':')
                val port = hostPort.substringAfter(':', "1935").toIntOrNull() ?: 1935
                App.log(TAG, "connecting host=$host port=$port ...")
                val c = RtmpClient()
                val ok = c.connect(url)
                if (!ok) {
                    App.log(TAG, "connect FAILED url='$url'（握手被拒/端口不通/路径密钥不对，见 mediamtx 日志）")
                    alive = false
                    return@post
                }
                // An older connection is closed before it is replaced; a close that ran meanwhile
                // either closed this one or is seen just below.
                markDead()
                client = c
                alive = true
                if (closed) { markDead(); return@post }
                // Metadata is sent once, right after publishing succeeds and before any queued
                // header or sample task runs.
                c.sendMetaData()
                App.log(TAG, "connected & published, start pushing url='$url'")
            } catch (e: Throwable) {
                App.log(TAG, "connect EXCEPTION url='$url' -> ${e.javaClass.simpleName}: ${e.message}")
                App.logError(TAG, e)
                alive = false
            }
        }
    }

    fun sendVideoHeader(sps: ByteArray, pps: ByteArray) {
        if (closed) return
        h.post {
            val c = client ?: return@post
            if (!alive) return@post
            try {
                // Start codes are removed from the SPS and PPS before they are passed to
                // sendVideoHeader.
                c.sendVideoHeader(stripAnnexBStartCode(sps), stripAnnexBStartCode(pps))
            } catch (e: Throwable) {
                App.logError(TAG, e); markDead()
            }
        }
    }

    fun sendAudioHeader(asc: ByteArray) {
        if (closed) return
        h.post {
            val c = client ?: return@post
            if (!alive) return@post
            try { c.sendAudioHeader(asc) } catch (e: Throwable) { App.logError(TAG, e); markDead() }
        }
    }

    /** 视频 Annex-B 帧转 AVCC 后发送；队列超限时丢弃 */
    fun sendVideoSample(ptsMs: Long, isKey: Boolean, annexB: ByteArray) {
        if (closed) return
        if (pending.get() > QUEUE_MAX) {
            dropped.incrementAndGet()
            // Keyframes are dropped too but never logged. The counter is shared with audio, and
            // the 1st, 31st, 61st and later drops in that pattern are logged.
            if (!isKey && dropped.get() % 30 == 1)
                App.log(TAG, "sendVideoSample dropped (queue=${pending.get()}) total=${dropped.get()}")
            return
        }
        pending.incrementAndGet()
        h.post {
            try {
                val c = client ?: return@post
                if (!alive) return@post
                try {
                    c.sendVideo(ptsMs, isKey, annexBToAvcc(annexB))
                } catch (e: Throwable) {
                    App.logError(TAG, e); markDead()
                }
            } finally {
                // Runs even when the task returns early with no client, so pending always falls
                // back.
                pending.decrementAndGet()
            }
        }
    }

    /** AAC 帧直送；队列超限时丢弃 */
    fun sendAudioSample(ptsMs: Long, aac: ByteArray) {
        if (closed) return
        // Audio drops are counted but never logged.
        if (pending.get() > QUEUE_MAX) { dropped.incrementAndGet(); return }
        pending.incrementAndGet()
        h.post {
            try {
                val c = client ?: return@post
                if (!alive) return@post
                try { c.sendAudio(ptsMs, aac) } catch (e: Throwable) { App.logError(TAG, e); markDead() }
            } finally { pending.decrementAndGet() }
        }
    }

    fun close() {
        // Once closed is set, later calls return at once. quitSafely lets tasks that were already
        // posted run, and they return because client is null.
        closed = true; alive = false
        val c = client; client = null
        try { c?.close() } catch (_: Throwable) {}
        try { senderThread.quitSafely() } catch (_: Throwable) {}
    }

    /**
     * Called on the sender thread. Later tasks find client null and skip, so a new connect is the
     * only way back.
     */
    private fun markDead() {
        alive = false
        val c = client; client = null
        try { c?.close() } catch (_: Throwable) {}
    }

    /** 剥 Annex-B 起始码 (0x00000001 或 0x000001) */
    private fun stripAnnexBStartCode(b: ByteArray): ByteArray {
        // The 4-byte form is tested first; otherwise 00 00 00 01 would match from its second byte
        // and leave a leading zero.
        if (b.size >= 4 && b[0] == 0.toByte() && b[1] == 0.toByte() && b[2] == 0.toByte() && b[3] == 1.toByte())
            return b.copyOfRange(4, b.size)
        if (b.size >= 3 && b[0] == 0.toByte() && b[1] == 0.toByte() && b[2] == 1.toByte())
            return b.copyOfRange(3, b.size)
        return b
    }

    /**
     * Scans for 00 00 01 and writes each NAL unit, from just after the start code up to the next
     * start code or the end, with a 4-byte big-endian length prefix. Bytes before the first start
     * code are skipped. For 00 00 00 01 65 AA BB, the match is at index 1, start is 4 and len is
     * 3, which gives 00 00 00 03 65 AA BB.
     */
    private fun annexBToAvcc(src: ByteArray): ByteArray {
        val n = src.size
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < n) {
            val b0 = src[i].toInt() and 0xff
            val b1 = if (i + 1 < n) (src[i + 1].toInt() and 0xff) else -1
            val b2 = if (i + 2 < n) (src[i + 2].toInt() and 0xff) else -1
            if (b0 == 0 && b1 == 0 && b2 == 1) {
                val start = i + 3
                var j = start
                while (j + 2 < n && !(src[j].toInt() and 0xff == 0 &&
                            src[j + 1].toInt() and 0xff == 0 &&
                            src[j + 2].toInt() and 0xff == 1)) j++
                // The zero before 00 00 01 in a four-byte start code belongs to that code.
                val end = if (j + 2 >= n) n else if (j > start && src[j - 1].toInt() == 0) j - 1 else j
                val len = end - start
                // Back-to-back start codes would give an empty NAL unit, which is skipped.
                if (len > 0) {
                    out.write((len shr 24) and 0xff); out.write((len shr 16) and 0xff)
                    out.write((len shr 8) and 0xff); out.write(len and 0xff)
                    out.write(src, start, len)
                }
                i = end
            } else {
                i += 1
            }
        }
        return out.toByteArray()
    }
}
