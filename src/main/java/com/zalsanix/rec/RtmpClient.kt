/*
 * Publishes one live H.264/AAC stream to an RTMP server. connect parses
 * rtmp://host[:port]/app/stream[?query] (the stream name keeps its query), does the simple
 * handshake, then the AMF0 connect, releaseStream, FCPublish, createStream and publish commands,
 * and reads the server's replies only until publishing is confirmed or refused. After that the send
 * methods write FLV tag bodies as chunked RTMP messages, one flush per message; whatever the server
 * sends later is skipped unparsed, only counted for acknowledgements. Sample timestamps are made
 * relative to the first sample and kept monotonic per media type. One lock serializes all writes;
 * close may come from another thread, is idempotent and never waits long for that lock.
 */
package com.zalsanix.rec

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.random.Random

/** 最小 RTMP 推流客户端：握手 + connect/createStream/publish，之后只写不读。 */
class RtmpClient {
    private val TAG = "RtmpClient"
    private val CONNECT_TIMEOUT_MS = 5000
    private val REPLY_TIMEOUT_MS = 10_000L
    private val OUT_CHUNK = 4096
    private val CS_CONTROL = 2
    private val CS_COMMAND = 3
    private val CS_AUDIO = 4
    private val CS_DATA = 5
    private val CS_VIDEO = 6

    private val lock = ReentrantLock()
    private val closed = AtomicBoolean(false)
    @Volatile private var sock: Socket? = null
    private var out: OutputStream? = null
    private var inp: DataInputStream? = null
    @Volatile private var published = false

    private var outChunk = 128
    private var inChunk = 128
    private var ackWindow = 0L
    private var bytesIn = 0L
    private var lastAck = 0L
    private var txn = 0
    private var streamId = 0
    private var streamName = ""
    private var baseTs = Long.MIN_VALUE
    private var lastVideoTs = 0L
    private var lastAudioTs = 0L

    /** Reassembly state of one incoming chunk stream. */
    private class InChunk {
        var len = 0; var type = 0; var msid = 0; var ext = false
        var buf: ByteArray? = null; var pos = 0
    }
    private val inStreams = HashMap<Int, InChunk>()

    /** 连接并发布；被拒、超时或未收到 NetStream.Publish.Start 时返回 false。 */
    fun connect(url: String): Boolean {
        val m = Regex("^rtmp://([^/:]+)(?::(\\d+))?/([^/?]+)/(.+)$", RegexOption.IGNORE_CASE).find(url.trim())
        if (m == null) { App.log(TAG, "bad rtmp url '$url'"); return false }
        val host = m.groupValues[1]
        val port = m.groupValues[2].toIntOrNull() ?: 1935
        val app = m.groupValues[3]
        val tcUrl = "rtmp://$host${if (m.groupValues[2].isEmpty()) "" else ":$port"}/$app"
        lock.lock()
        try {
            if (closed.get()) return false
            streamName = m.groupValues[4]
            val s = Socket()
            sock = s
            s.tcpNoDelay = true
            s.soTimeout = CONNECT_TIMEOUT_MS
            s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            out = BufferedOutputStream(s.getOutputStream(), 16 * 1024)
            inp = DataInputStream(BufferedInputStream(s.getInputStream()))
            handshake()
            writeMessage(CS_CONTROL, 1, 0, 0, int32(OUT_CHUNK))
            outChunk = OUT_CHUNK
            val deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS

            sendCommand(0, "connect", (++txn).toDouble(), linkedMapOf(
                "app" to app, "type" to "nonprivate",
                "flashVer" to "FMLE/3.0 (compatible; FMSc/1.0)", "tcUrl" to tcUrl))
            val connTxn = txn.toDouble()
            if (!waitCommand(deadline) { c -> if (c.getOrNull(1) == connTxn) c[0] == "_result" else null }) {
                App.log(TAG, "connect refused app='$app' tcUrl='$tcUrl'")
                return fail()
            }

            // Optional on most servers; their replies (or errors) are ignored.
            sendCommand(0, "releaseStream", (++txn).toDouble(), null, streamName)
            sendCommand(0, "FCPublish", (++txn).toDouble(), null, streamName)
            sendCommand(0, "createStream", (++txn).toDouble(), null)
            val csTxn = txn.toDouble()
            val created = waitCommand(deadline) { c ->
                if (c.getOrNull(1) != csTxn) null
                else if (c[0] == "_result") { streamId = (c.getOrNull(3) as? Double)?.toInt() ?: 1; true }
                else false
            }
            if (!created) { App.log(TAG, "createStream refused"); return fail() }

            sendCommand(streamId, "publish", (++txn).toDouble(), null, streamName, "live")
            val ok = waitCommand(deadline) { c ->
                when (c[0]) {
                    "_error" -> { App.log(TAG, "publish _error ${c.getOrNull(3)}"); false }
                    "onStatus" -> {
                        val info = c.getOrNull(3) as? Map<*, *>
                        val code = info?.get("code")
                        if (code != "NetStream.Publish.Start")
                            App.log(TAG, "publish status code=$code desc=${info?.get("description")}")
                        code == "NetStream.Publish.Start"
                    }
                    else -> null
                }
            }
            if (!ok) return fail()
            if (closed.get()) return false
            published = true
            App.log(TAG, "published host=$host port=$port app=$app streamId=$streamId")
            return true
        } catch (e: Exception) {
            App.log(TAG, "connect error host=$host port=$port -> ${e.javaClass.simpleName}: ${e.message}")
            return fail()
        } finally {
            lock.unlock()
        }
    }

    fun sendMetaData() = send {
        val o = ByteArrayOutputStream()
        amf(o, "@setDataFrame"); amf(o, "onMetaData")
        val props = linkedMapOf("duration" to 0.0, "videocodecid" to 7.0, "audiocodecid" to 10.0,
            "encoder" to "zalsanix-rec")
        o.write(8); o.write(int32(props.size)); amfProps(o, props)
        writeMessage(CS_DATA, 18, streamId, 0, o.toByteArray())
    }

    /** AVC sequence header; sps/pps without start codes. */
    fun sendVideoHeader(sps: ByteArray, pps: ByteArray) = send {
        require(sps.size >= 4) { "sps too short" }
        val o = ByteArrayOutputStream()
        o.write(byteArrayOf(0x17, 0, 0, 0, 0, 1, sps[1], sps[2], sps[3], 0xFF.toByte(), 0xE1.toByte()))
        o.write(int16(sps.size)); o.write(sps)
        o.write(1); o.write(int16(pps.size)); o.write(pps)
        writeMessage(CS_VIDEO, 9, streamId, lastVideoTs, o.toByteArray())
    }

    /** AAC sequence header; asc is the AudioSpecificConfig. */
    fun sendAudioHeader(asc: ByteArray) = send {
        writeMessage(CS_AUDIO, 8, streamId, lastAudioTs, byteArrayOf(0xAF.toByte(), 0) + asc)
    }

    /** avcc: length-prefixed NAL units of one access unit. */
    fun sendVideo(ptsMs: Long, isKey: Boolean, avcc: ByteArray) = send {
        lastVideoTs = sampleTs(ptsMs, lastVideoTs)
        val head = byteArrayOf(if (isKey) 0x17 else 0x27, 1, 0, 0, 0)
        writeMessage(CS_VIDEO, 9, streamId, lastVideoTs, head + avcc)
    }

    /** aac: one raw AAC frame without ADTS header. */
    fun sendAudio(ptsMs: Long, aac: ByteArray) = send {
        lastAudioTs = sampleTs(ptsMs, lastAudioTs)
        writeMessage(CS_AUDIO, 8, streamId, lastAudioTs, byteArrayOf(0xAF.toByte(), 1) + aac)
    }

    fun close() {
        if (!closed.compareAndSet(false, true)) return
        // A sender stuck in a blocking write holds the lock; then the socket is just closed.
        val got = try { lock.tryLock(500, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { false }
        try {
            if (got && published) {
                try {
                    sendCommand(0, "FCUnpublish", (++txn).toDouble(), null, streamName)
                    sendCommand(0, "deleteStream", (++txn).toDouble(), null, streamId.toDouble())
                } catch (_: Exception) {}
            }
        } finally {
            if (got) lock.unlock()
        }
        published = false
        closeSocket()
        App.log(TAG, "closed")
    }

    private inline fun send(block: () -> Unit) {
        lock.lock()
        try {
            if (closed.get() || !published) throw IOException("rtmp not published")
            drain()
            block()
        } finally {
            lock.unlock()
        }
    }

    private fun sampleTs(pts: Long, last: Long): Long {
        if (baseTs == Long.MIN_VALUE) baseTs = pts
        return maxOf(pts - baseTs, last, 0L)
    }

    private fun fail(): Boolean { closeSocket(); return false }

    private fun closeSocket() {
        try { sock?.close() } catch (_: Exception) {}
    }

    // ---- handshake and reading (only during connect) ----

    private fun handshake() {
        val o = out!!
        val c1 = ByteArray(1536)
        Random.nextBytes(c1, 8, 1536)
        o.write(3); o.write(c1); o.flush()
        val s0 = readN(1)[0].toInt()
        if (s0 != 3) throw IOException("unsupported rtmp version $s0")
        val s1 = readN(1536)
        o.write(s1); o.flush()
        readN(1536)
    }

    private fun readN(n: Int): ByteArray {
        val b = ByteArray(n)
        inp!!.readFully(b)
        bytesIn += n
        return b
    }

    private fun read1(): Int = readN(1)[0].toInt() and 0xff

    private fun readInt(n: Int): Int = readN(n).fold(0) { a, b -> (a shl 8) or (b.toInt() and 0xff) }

    /** Reads chunks until one message is complete; returns type and payload. */
    private fun readMessage(): Pair<Int, ByteArray> {
        while (true) {
            val b = read1()
            val fmt = b ushr 6
            var csid = b and 0x3f
            if (csid == 0) csid = 64 + read1()
            else if (csid == 1) csid = 64 + read1() + read1() * 256
            val st = inStreams.getOrPut(csid) { InChunk() }
            if (fmt < 3) {
                val ts = readInt(3)
                if (fmt < 2) { st.len = readInt(3); st.type = read1() }
                if (fmt == 0) st.msid = Integer.reverseBytes(readInt(4))
                st.ext = ts == 0xFFFFFF
            }
            if (st.ext) readN(4)
            val buf = st.buf ?: ByteArray(st.len).also { st.buf = it; st.pos = 0 }
            val n = minOf(inChunk, st.len - st.pos)
            inp!!.readFully(buf, st.pos, n)
            bytesIn += n
            st.pos += n
            if (st.pos >= st.len) { st.buf = null; return Pair(st.type, buf) }
        }
    }

    /** Handles control messages until pick returns non-null for a command; false on timeout. */
    private fun waitCommand(deadline: Long, pick: (List<Any?>) -> Boolean?): Boolean {
        while (System.currentTimeMillis() < deadline) {
            val (type, p) = readMessage()
            when (type) {
                1 -> inChunk = ByteBuffer.wrap(p).int and 0x7fffffff
                4 -> if (p.size >= 6 && p[1].toInt() == 6)   // Ping Request -> Ping Response
                    writeMessage(CS_CONTROL, 4, 0, 0, byteArrayOf(0, 7) + p.copyOfRange(2, 6))
                5 -> ackWindow = ByteBuffer.wrap(p).int.toLong() and 0xffffffffL
                6 -> writeMessage(CS_CONTROL, 5, 0, 0, p.copyOf(4))
                17, 20 -> {
                    val c = amfDecode(ByteBuffer.wrap(p, if (type == 17) 1 else 0, p.size - (if (type == 17) 1 else 0)))
                    if (c.isNotEmpty()) pick(c)?.let { maybeAck(); return it }
                }
            }
            maybeAck()
        }
        App.log(TAG, "timeout waiting for server reply")
        return false
    }

    /** After publish nothing is parsed: pending input is skipped so the server never stalls. */
    private fun drain() {
        val i = inp ?: return
        while (i.available() > 0) {
            val s = i.skip(i.available().toLong())
            if (s <= 0) break
            bytesIn += s
        }
        maybeAck()
    }

    private fun maybeAck() {
        if (ackWindow > 0 && bytesIn - lastAck >= ackWindow) {
            lastAck = bytesIn
            writeMessage(CS_CONTROL, 3, 0, 0, int32(bytesIn.toInt()))
        }
    }

    // ---- writing ----

    private fun sendCommand(msid: Int, vararg values: Any?) {
        val o = ByteArrayOutputStream()
        for (v in values) amf(o, v)
        writeMessage(CS_COMMAND, 20, msid, 0, o.toByteArray())
    }

    /** One type 0 chunk, then type 3 continuation chunks; extended timestamp repeated in each. */
    private fun writeMessage(csid: Int, type: Int, msid: Int, ts: Long, body: ByteArray) {
        val o = out ?: throw IOException("rtmp not connected")
        val ext = ts >= 0xFFFFFF
        o.write(csid)
        o.write(int32(if (ext) 0xFFFFFF else ts.toInt()), 1, 3)
        o.write(int32(body.size), 1, 3)
        o.write(type)
        o.write(int32(Integer.reverseBytes(msid)))
        if (ext) o.write(int32(ts.toInt()))
        var off = 0
        while (true) {
            val n = minOf(outChunk, body.size - off)
            o.write(body, off, n)
            off += n
            if (off >= body.size) break
            o.write(0xC0 or csid)
            if (ext) o.write(int32(ts.toInt()))
        }
        o.flush()
    }

    private fun int32(v: Int) = ByteBuffer.allocate(4).putInt(v).array()
    private fun int16(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())

    // ---- AMF0 ----

    private fun amf(o: ByteArrayOutputStream, v: Any?) {
        when (v) {
            null -> o.write(5)
            is Boolean -> { o.write(1); o.write(if (v) 1 else 0) }
            is Number -> { o.write(0); o.write(ByteBuffer.allocate(8).putDouble(v.toDouble()).array()) }
            is String -> { val b = v.toByteArray(); o.write(2); o.write(int16(b.size)); o.write(b) }
            is Map<*, *> -> { o.write(3); amfProps(o, v) }
            else -> throw IllegalArgumentException("amf: ${v.javaClass}")
        }
    }

    private fun amfProps(o: ByteArrayOutputStream, m: Map<*, *>) {
        for ((k, v) in m) {
            val b = k.toString().toByteArray()
            o.write(int16(b.size)); o.write(b); amf(o, v)
        }
        o.write(byteArrayOf(0, 0, 9))
    }

    private fun amfDecode(b: ByteBuffer): List<Any?> {
        val r = ArrayList<Any?>()
        try { while (b.hasRemaining()) r.add(amfRead(b)) } catch (_: RuntimeException) {}
        return r
    }

    private fun amfStr(b: ByteBuffer, n: Int): String {
        val a = ByteArray(n); b.get(a); return String(a)
    }

    private fun amfRead(b: ByteBuffer): Any? = when (val t = b.get().toInt()) {
        0 -> b.double
        1 -> b.get().toInt() != 0
        2 -> amfStr(b, b.short.toInt() and 0xffff)
        3 -> amfReadProps(b)
        5, 6 -> null
        8 -> { b.int; amfReadProps(b) }
        10 -> List(b.int) { amfRead(b) }
        11 -> { b.double; b.short; null }
        12 -> amfStr(b, b.int)
        else -> throw IllegalStateException("amf type $t")
    }

    private fun amfReadProps(b: ByteBuffer): Map<String, Any?> {
        val m = LinkedHashMap<String, Any?>()
        while (true) {
            val k = amfStr(b, b.short.toInt() and 0xffff)
            if (k.isEmpty() && b.get(b.position()).toInt() == 9) { b.get(); return m }
            m[k] = amfRead(b)
        }
    }
}
