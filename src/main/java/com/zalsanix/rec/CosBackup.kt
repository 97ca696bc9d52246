/*
 * Copies local recordings to object storage and tells a report server about them. Each storage PUT
 * or DELETE first asks sign() for a presigned URL, then sends the bytes with HttpURLConnection,
 * retrying up to RETRY times. The public entry points queue their network work on the single io
 * thread, so uploads, live-state writes and reports run one at a time in submission order. A
 * whole-game video that uploads successfully gets a sibling <name>.uploaded file holding its byte
 * size; resume() compares that stamp with the file to decide what still needs sending. In live
 * mode, publishCurrent keeps a window of recent segment keys and writes it as JSON to a
 * per-channel slot object and to current.json.
 */
package com.zalsanix.rec

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * 腾讯 COS 备份——两层：
 *  · 成品：rec2/{日期}/{A}_{B}/{手机}/{C}/{文件名}（由局目录名按 "_" 拆出 A/B/C）
 *  · 临时：rec2/{日期}/linshi/{手机}/{文件名}
 * 幂等续传：成品上传成功写同目录 <name>.uploaded（尺寸戳）；resume 扫描成品未传的逐个重传。
 * 上传走临时签名（cos_sign），cosOn=true 才真传。
 */
object CosBackup {
    const val BASE = ""
    private const val TAG = "CosBackup"
    /**
     * Sent as the token query parameter to the signing endpoint and as the "token" field of every
     * report body.
     */
    const val TOKEN = "YOUR_REC_TOKEN"   // 上传/申报令牌

    // 公共读桶根：直接 GET 这里 + key。
    private const val PUBLIC_BASE_PLACEHOLDER = "https://media-bucket.example/"
    const val CSS_PLAY_HOST = ""
    private const val PLAY_BASE = ""
    const val PREFIX = "rec2"             // 根节点（rec2/{日期}/...）
    /**
     * upload() checks whether a key contains "/linshi/" to pick temp-layer behaviour: it writes no
     * .done marker and may delete an old ring slot.
     */
    const val TEMP_DIR = "linshi"         // 临时目录名（含"linshi"的上传路径=临时层）
    const val REPORT_BASE = ""

    /**
     * upload() deletes the slot for index minus RING, wrapped by slotChar. For example, index 7
     * targets slot "2", and index 3 gives -2, which becomes "0".
     */
    private const val RING = 5            // 环形删旧的槽距（只对临时层删旧）
    /**
     * Caps the combined size of the games and loose lists that one resume() scan builds. The cap
     * is checked before each layer directory is examined.
     */
    private const val RESUME_MAX = 120    // 单次 resume 最多处理的条数上限
    /**
     * Both upload() and uploadText() sleep 2 s after the first failure and 4 s after the second,
     * with no sleep after the last try.
     */
    private const val RETRY = 3
    /**
     * Only upload() changes these, and upload() is called only from tasks on the single io thread:
     * uploaded rises once per successful file and failed once per give-up.
     */
    @Volatile private var uploaded = 0; @Volatile private var failed = 0
    /**
     * Set before the scan is queued and never reset, so resume() scans at most once for the life
     * of this object, even if that scan throws.
     */
    @Volatile private var resumed = false
    private val seq = AtomicInteger(0)

    fun stats(): String = "$uploaded$failed"

    /** 局文件 → 成品 key（取其上两级目录作为局目录）。 */
    fun keyForGame(file: File): String? {
        val pos = file.parentFile ?: return null
        val layer = pos.parentFile ?: return null
        return keyForLayer(layer, file.name)
    }

    /** 把局目录名按 "_" 拆段，拼成 rec2/日期/A_B/手机/C/文件名；段数不符或关键段为空时返回 null。 */
    private fun keyForLayer(layer: File, name: String): String? {
        // For the name "p_q_C1_3_2" (five segments), the last three give code C1, court 3, game 2.
        // "C1_3_2" gives the same result, while four segments or fewer than three give null.
        val layerSeg = layer.name.split("_")
        val code: String; val court: String; val game: String
        when {
            layerSeg.size >= 5 -> { val n = layerSeg.size; code = layerSeg[n-3]; court = layerSeg[n-2]; game = layerSeg[n-1] }
            layerSeg.size == 3 -> { code = layerSeg[0]; court = layerSeg[1]; game = layerSeg[2] }
            else -> return null
        }
        // Only code and game must be non-blank; an empty court still produces a key with a
        // trailing underscore in its A_B segment.
        if (code.isBlank() || game.isBlank()) return null
        // 上级目录名为 8 位时当作日期，否则用今天
        val dt = layer.parentFile?.name?.let { if (it.length == 8) it else null } ?: today()
        // With the example above this yields rec2/{dt}/C1_3/{deviceDir}/2/{name}.
        return "$PREFIX/$dt/${code}_${court}/${deviceDir()}/${game}/${name}"
    }

    /**
     * Uses today's date and has no game folder, so two files with the same name on the same day
     * map to the same key.
     */
    fun keyForTemp(file: File): String = "$PREFIX/${today()}/$TEMP_DIR/${deviceDir()}/${file.name}"

    fun keyForGameJson(gameDir: File, name: String): String? = keyForLayer(gameDir, name)

    /**
     * Game videos and session JSON share the same key layout as segments, via keyForLayer.
     */
    fun keyForGameVideo(gameDir: File, name: String): String? = keyForGameJson(gameDir, name)

    /** 单个片段上传；成功后发布直播窗口（semiLive 时）。 */
    fun uploadGameSegment(c: Context, gameDir: File, file: File) {
        if (!Settings.cosOn) return
        if (!file.exists() || file.length() <= 0) return
        val segName = file.name
        // Unlike keyForGame, this uses gameDir directly as the layer; an unparsable name skips the
        // upload and leaves the file local.
        val key = keyForLayer(gameDir, segName) ?: return
        val segSz = file.length()
        io.execute {
            // Index -1 disables ring deletion and markDone=false writes no .done marker, so every
            // segment upload is a plain PUT.
            val okSeg = upload(file, key, -1, false)
            App.log(TAG, "segment uploaded: $key$okSeg (${segSz/1024}")
            // Runs on the io thread, so publishCurrent and its uploadText calls finish before the
            // next queued upload starts.
            if (okSeg) publishCurrent(c, key)
        }
    }

    /**
     * One daemon thread serialises all storage and report traffic and does not keep the process
     * alive by itself. Tasks wait in the executor's unbounded queue.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "rec2-cos").apply { isDaemon = true } }
    /**
     * Every access is under synchronized(semiSlices); the deque is touched only from
     * publishCurrent.
     */
    private val semiSlices = ArrayDeque<String>()   // 最近片段 key（去掉 rec2/ 前缀），只追加
    private const val SEMI_KEEP = 60

    /** 把 key 追加进最近片段窗口，并写到 slot{channel}.json + current.json。 */
    private fun publishCurrent(c: Context, key: String) {
        // When semiLive is off, uploaded segments are not added to the window at all, so the
        // window holds only segments uploaded while it was on.
        if (!Settings.semiLive) return
        // 1) 维护最近片段窗口：只追加+淘汰（deque）
        val relKey = key.removePrefix("rec2/")
        synchronized(semiSlices) {
            // Only an immediate repeat is dropped: adding A, B, A keeps all three entries.
            if (semiSlices.peekLast() != relKey) semiSlices.addLast(relKey)
            // Evicts from the front, so the window keeps the 60 most recent keys and the 61st add
            // drops the oldest.
            while (semiSlices.size > SEMI_KEEP) semiSlices.removeFirst()
        }
        // Copies under the lock so the JSON is built from a stable snapshot without holding the
        // lock.
        val live = synchronized(semiSlices) { semiSlices.toList() }
        if (live.isEmpty()) return
        // 2) 把窗口首个片段当 liveUrl，写到 slot{channel} + current.json
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
        val baseCode = Settings.matchCode.replace(Regex(""), "").ifBlank { "0" }
        val slices = JSONArray(live)
        val fname = cssStreamName()
        val obj = JSONObject().apply {
            put("status", "live")
            put("day", SimpleDateFormat("", Locale.US).format(Date()))
            put("code", baseCode); put("court", Settings.court)
            put("channel", Settings.clampChannel(Settings.channel))
            put("title", Settings.matchTitle.ifBlank { baseCode })
            put("caption", Settings.matchTitle.ifBlank { "$baseCode${Settings.court}" })
            // Additions go to the end, so first() is the oldest key still in the window, not the
            // newest.
            put("liveUrl", live.first())
            put("", ""); put("slices", slices); put("updated", now)
            if (fname.isNotBlank()) { put("", fname); put("", fname) }
        }.toString()
        // publishCurrent is only reached from io tasks, so this synchronous call does not block
        // the caller of uploadGameSegment.
        publishState(obj, live.size)
    }

    /** 写 live/slot{N}.json + current.json。 */
    private fun publishState(body: String, slices: Int) {
        // The same clamped channel is used in the body, so the slot file name matches the channel
        // field.
        val ch = Settings.clampChannel(Settings.channel)
        // The slot and current.json writes retry independently; a failed slot write does not stop
        // the current.json write.
        val okSlot = uploadText("rec2/live/slot$ch.json", body)
        val okCur  = uploadText("rec2/live/current.json", body)
        App.log(TAG, "live published: slot$ch$okSlot current ok=$okCur slices=$slices")
    }

    /** 开播时只发布状态（无切片），liveUrl 为 CSS stream 名。 */
    fun publishLiveStateOnly(c: Context) {
        if (!Settings.semiLive) return
        // pushUrl is only used in the final log line, cut to 28 characters.
        val pushUrl = Settings.douyinRtmpUrl(c)
        val fname = cssStreamName()
        // Without a configured stream name or push URL, nothing is queued and no state is
        // published.
        if (fname.isBlank()) { App.log(TAG, "publishLiveState skip: 推流地址为空（没配 CSS 推流）"); return }
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
        val code = Settings.matchCode.replace(Regex(""), "").ifBlank { "0" }
        // With no match code yet, the title is empty and the caption is just the court.
        val noMatchYet = Settings.matchCode.isBlank()
        val rsTitle = if (noMatchYet) "" else Settings.matchTitle.ifBlank { code }
        val rsCap = if (noMatchYet) "${Settings.court}" else Settings.matchTitle.ifBlank { "$code${Settings.court}" }
        val obj = JSONObject().apply {
            put("status", "live")
            put("day", SimpleDateFormat("", Locale.US).format(Date()))
            put("code", code); put("court", Settings.court)
            put("channel", Settings.clampChannel(Settings.channel)); put("title", rsTitle)
            put("caption", rsCap)
            // Here liveUrl carries the stream name rather than a segment key, and the slice list
            // is empty.
            put("liveUrl", fname)
            put("", ""); put("slices", JSONArray()); put("updated", now)
            put("", fname)
            put("", fname)
        }.toString()
        // 异步：序列化后立刻返回；真正的 COS 上传在后台单线程 io 跑
        io.execute {
            try {
                publishState(obj, 0)
            } catch (t: Throwable) { App.logError(TAG, t) }
        }
        App.log(TAG, "publishLiveStateOnly stream=$fname push=${pushUrl.take(28)}")
    }

    /** 当前 CSS stream 名：优先用配置的 streamName，
     *  兜底从 cssPushUrl 剥掉 scheme、主机与 query 后取最后一个 / 之后的部分。 */
    fun cssStreamName(): String {
        // A non-blank streamName wins and is trimmed; otherwise the name comes from cssPushUrl.
        if (Settings.streamName.isNotBlank()) return Settings.streamName.trim()
        val u = Settings.cssPushUrl
        if (u.isBlank()) return ""
        val path = u.substringAfter("://", "").substringAfter('/', "")
        val clean = path.substringBefore('?').trimEnd(*charArrayOf())
        return clean.substringAfterLast('/')
    }

    /** 收播：current.json 标 ended + liveUrl/切片清空。 */
    fun publishLiveEnded(c: Context) {
        // There is no semiLive or cosOn check here, so ending state is written whenever this is
        // called.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
        val baseCode = Settings.matchCode.replace(Regex(""), "").ifBlank { "0" }
        val ch = Settings.clampChannel(Settings.channel)
        val fname = cssStreamName()
        val obj = JSONObject().apply {
            put("status", "ended")
            put("day", SimpleDateFormat("", Locale.US).format(Date()))
            put("code", baseCode); put("court", Settings.court)
            put("channel", ch)
            put("title", Settings.matchTitle.ifBlank { baseCode })
            put("caption", Settings.matchTitle.ifBlank { "$baseCode${Settings.court}" })
            // Clearing liveUrl and sending an empty slice list means readers of current.json see
            // no playable source once the status is ended.
            put("liveUrl", ""); put("", ""); put("slices", JSONArray()); put("updated", now)
            if (fname.isNotBlank()) { put("", fname); put("", fname) }
        }.toString()
        // Writes the slot object before current.json, in one queued task. A failure is logged and
        // does not stop io.
        io.execute {
            try { uploadText("rec2/live/slot$ch.json", obj); uploadText("rec2/live/current.json", obj) }
            catch (t: Throwable) { App.logError(TAG, t) }
        }
        App.log(TAG, "publishLiveEnded slot$ch")
    }

    /**
     * Returns true on the first 2xx PUT. It asks for a new presigned URL on every attempt and does
     * not change the uploaded or failed counters.
     */
    private fun uploadText(key: String, text: String): Boolean {
        val b = text.toByteArray(Charsets.UTF_8)
        // 暂态网络失败时重试
        for (attempt in 1..RETRY) {
            var c: HttpURLConnection? = null
            try {
                // A sign() that throws or returns null counts as a failed attempt and is retried
                // with backoff.
                val presigned = sign(key, "PUT") ?: throw RuntimeException("presign 无 url")
                c = URL(presigned).openConnection() as HttpURLConnection
                c.connectTimeout = 10_000; c.readTimeout = 20_000
                c.requestMethod = "PUT"; c.doOutput = true
                // The body size is declared up front, so the connection streams the bytes instead
                // of buffering them.
                c.setFixedLengthStreamingMode(b.size)
                c.outputStream.use { it.write(b) }
                val code = c.responseCode
                if (code !in 200..299) throw RuntimeException("PUT text HTTP $code")
                c.disconnect(); return true
            } catch (e: Exception) {
                App.log(TAG, "uploadText fail try=$attempt/$RETRY key=$key err=${e.message}")
                if (attempt < RETRY) {
                    try { Thread.sleep(2_000L * attempt) } catch (_: InterruptedException) {}
                }
                // Runs after both exceptions and non-2xx responses, which are thrown just above.
                c?.disconnect()
            }
        }
        return false
    }

    private fun reportSegment(c: Context, gameDir: File, seg: File, key: String, size: Long) {
        if (!Settings.cosOn) return
        val parts = gameDir.name.split("_")
        // For "p_q_C1_3_2", the access code is C1 and the match number is 2. With fewer than three
        // segments, it falls back to Settings.matchCode and match 1, and a non-numeric last
        // segment also gives 1.
        val accessCode = if (parts.size >= 3) parts[parts.size - 3] else Settings.matchCode
        val matchNo = if (parts.size >= 3) parts[parts.size - 1].toIntOrNull() ?: 1 else 1
        // Missing meta keys become empty strings through optString.
        val meta = GameAssembler.readMeta(gameDir)
        val body = JSONObject().apply {
            put("token", TOKEN)
            put("access_code", accessCode.ifBlank { Settings.matchCode })
            put("court", Settings.court)
            put("match_no", matchNo)                   // 局数（倒数第一段数字）
            put("device_id", Settings.deviceId.ifBlank { "dev00000" })
            put("device_name", Settings.deviceName)
            put("", 0)
            put("media_kind", "segment")
            put("file_name", seg.name)
            put("cos_key", key)
            // The public URL is the bucket base plus the key, with no encoding.
            put("cos_url", "$PUBLIC_BASE_PLACEHOLDER$key")
            put("size_bytes", size)
            put("upload_status", "success")
            put("matchup_id", meta.optString("matchup_id", ""))
            put("tournament_id", meta.optString("tournament_id", ""))
        }
        val ok = postReport(body)
        App.log(TAG, "segment report ${if (ok) "" else "FAILED"}: $key")
    }

    /**
     * 把合并好的整局视频传到 COS 成品层并上报。
     * 异步、可失败（失败则 .pending 留着，下次 resume 重试）。
     */
    fun uploadGameVideo(c: Context, gameDir: File, file: File, game: Int) {
        if (!Settings.cosOn) return
        if (!file.exists() || file.length() <= 0) return
        val key = keyForGameVideo(gameDir, file.name) ?: return   // 素材命名不全→不上传，留在本地
        // Meta is read on the calling thread, before the task is queued.
        val meta = GameAssembler.readMeta(gameDir)
        io.execute {
            // The size is read when the task runs, so a file still growing at queue time is
            // stamped with its later size.
            val vsz = file.length()
            val stamp = File(file.parentFile, "${file.name}.uploaded")
            val prevSz = uploadedSize(stamp)
            // For example, a stamp holding 1048576 and a file of 1048576 bytes skips the PUT but
            // still sends the report again.
            if (prevSz != null && prevSz == vsz) {
                App.log(TAG, "skip game $game (已传过同尺寸成品 ${vsz/1024/1024}$key")
                reportGame(c, gameDir, file, game, key, vsz, meta)
                return@execute
            }
            val okV = upload(file, key, -1, false)
            // 失败不删本地成品，下次启动再试。
            if (okV) {
                // The stamp is written before clearPending and the report. If the stamp write
                // fails silently, resume() will upload this file again later.
                try { stamp.writeText(vsz.toString(), Charsets.UTF_8) } catch (_: Throwable) {}
                GameAssembler.clearPending(gameDir)
                App.log(TAG, "game $game video uploaded: $key ${vsz/1024/1024}")
                reportGame(c, gameDir, file, game, key, vsz, meta)
            } else {
                // Neither the video nor the pending marker is removed, so resume() can pick the
                // game up after a restart.
                App.log(TAG, "game $game video upload FAILED（本地成品仍在，重启会续传）: $key")
            }
        }
    }

    private fun reportGame(c: Context, gameDir: File, video: File, matchNo: Int,
                           key: String, vsz: Long, meta: JSONObject) {
        if (!Settings.cosOn) return
        val parts = gameDir.name.split("_")
        val accessCode = if (parts.size >= 3) parts[parts.size - 3] else Settings.matchCode
        val body = JSONObject().apply {
            put("token", TOKEN)
            put("access_code", accessCode.ifBlank { Settings.matchCode })
            put("court", Settings.court)
            put("match_no", matchNo)
            put("device_id", Settings.deviceId.ifBlank { "dev00000" })
            put("device_name", Settings.deviceName)
            put("", 0)
            put("media_kind", "game")
            put("file_name", video.name)
            put("cos_key", key)
            put("cos_url", "$PUBLIC_BASE_PLACEHOLDER$key")
            put("size_bytes", vsz)
            // A rough duration from estimateDurationMs, which counts files and multiplies by 2000.
            put("duration_ms", estimateDurationMs(gameDir))
            put("upload_status", "success")
            put("matchup_id", meta.optString("matchup_id", ""))
            put("tournament_id", meta.optString("tournament_id", ""))
        }
        val ok = postReport(body)
        App.log(TAG, "game $matchNo report ${if (ok) "" else "FAILED"}: $key")
    }

    /**
     * 待比赛片段 → 临时层（rec2/{日期}/{码}_{场地}/linshi/{手机}/...），上报后删本地副本；
     * 上传失败保留本地副本。
     *
     * @param startMs/endMs 该片段的起止 epoch 毫秒（capture_started_at / capture_ended_at）
     */
    fun uploadWaitSegment(c: Context, file: File, startMs: Long, endMs: Long, seq: Int) {
        if (!Settings.cosOn) return
        if (!file.exists() || file.length() <= 0) return
        val fmt = SimpleDateFormat("", Locale.US)
        // The date folder comes from the segment's start time, not from today, so a segment
        // started before midnight files under the earlier day.
        val dt = fmt.format(Date(startMs))
        // A blank match code becomes "nocode" in both the key and the access_code field.
        val matchNo = Settings.matchCode.ifBlank { "nocode" }
        val court = Settings.court
        val gidPart = String.format(Locale.US, "", seq)
        val fileName = "wait_${gidPart}"
        // The key contains /linshi/, but index -1 is passed, so upload() deletes no ring slot.
        val key = "$PREFIX/$dt/${matchNo}_${court}/$TEMP_DIR/${deviceDir()}/${fileName}"
        io.execute {
            val sz = file.length()
            val okV = upload(file, key, -1, false)
            if (okV) {
                val report = JSONObject().apply {
                    put("token", TOKEN)
                    put("access_code", matchNo)
                    put("court", court)
                    put("device_id", Settings.deviceId.ifBlank { "dev00000" })
                    put("device_name", Settings.deviceName)
                    put("", 0)
                    put("media_kind", "waiting")
                    put("", seq)
                    put("file_name", fileName)
                    put("cos_key", key)
                    put("cos_url", "$PUBLIC_BASE_PLACEHOLDER$key")
                    put("size_bytes", sz)
                    // Clamped, so an end time earlier than the start reports 0 rather than a
                    // negative duration.
                    put("duration_ms", (endMs - startMs).coerceAtLeast(0L))
                    put("capture_started_at", fmtTime(startMs))
                    put("capture_ended_at",   fmtTime(endMs))
                    put("upload_status", "success")
                }
                // The local file is deleted after a successful upload even if this report fails.
                val ok = postReport(report)
                App.log(TAG, "wait#$seq uploaded+report ${if (ok) "" else "report FAIL"}: $key ${sz/1024}")
                // 上传成功后删本地临时片段（防打满存储）
                try { file.delete() } catch (_: Throwable) {}
            } else {
                App.log(TAG, "wait#$seq upload FAILED（本地片段保留，下次再试）: $key")
            }
        }
    }

    private fun fmtTime(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(ms))

    /** 估算时长：按局目录下片段数量粗算（每段约 2s）。 */
    private fun estimateDurationMs(gameDir: File): Long {
        val n = File(gameDir, "").listFiles()?.count { it.isFile && it.name.startsWith("") && it.name.endsWith("") } ?: 0
        // For example, 45 matching files give 90000 ms.
        return n * 2000L
    }

    /** 向申报服务器上报 media 元数据。返回 true 成功。 */
    private fun postReport(body: JSONObject): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            // The endpoint URL passes through Servers.at; a POST with an 8 s connect and 12 s read
            // timeout.
            conn = (URL(Servers.at("https://report.example/referee/api/game_media/report")).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000; readTimeout = 12_000; requestMethod = "POST"; doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            val b = body.toString().toByteArray(Charsets.UTF_8)
            conn.setFixedLengthStreamingMode(b.size)
            conn.outputStream.use { it.write(b) }
            val code = conn.responseCode
            // Reads the response body on both success and error, so error text can be logged.
            val resp = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // A non-2xx status returns false. For a 2xx, a flag is read from the JSON body, and a
            // body that does not parse also counts as false.
            if (!(code in 200..299)) { App.log(TAG, "report HTTP $code $resp"); false }
            else runCatching { JSONObject(resp).optBoolean("", false) }.getOrDefault(false)
        } catch (e: Exception) {
            App.log(TAG, "report failed: ${e.message}"); false
        } finally { conn?.disconnect() }
    }

    /** 读上次成功上传成品时戳的尺寸；无戳=没传过。 */
    private fun uploadedSize(stamp: File): Long? = try { if (!stamp.exists()) null else stamp.readText(Charsets.UTF_8).trim().toLongOrNull() } catch (_: Throwable) { null }

    /** 手机目录名：设备ID_设备名。 */
    private fun deviceDir(): String {
        // A blank device name becomes "phone", both before cleaning and if cleaning leaves
        // nothing.
        val n = Settings.deviceName.ifBlank { "phone" }.replace(Regex(""), "_").trim(*charArrayOf()).ifBlank { "phone" }
        val id = Settings.deviceId.ifBlank { "dev00000" }
        // For example, a blank id and the name "phone" give "dev00000_phone".
        return "${id}_${n}"
    }
    private fun today(): String = SimpleDateFormat("", Locale.US).format(Date())
    /**
     * Keeps the last decimal digit of n and maps zero or negative remainders to "0": 12 gives "2",
     * -3 gives "0".
     */
    private fun slotChar(n: Int): String { val s = n % 10; return if (s <= 0) "0" else s.toString() }

    /** 把本地文件入队上传（成功后写 .done 标记；临时层按 index 环形删旧）。 */
    fun enqueue(c: Context, file: File, index: Int, key: String?) {
        if (!Settings.cosOn || key == null) return
        if (!file.exists() || file.length() <= 0) return
        // Uses the default markDone=true, so a non-temp key gets a .done marker, and a temp key
        // with index 0 or more triggers ring deletion.
        io.execute { upload(file, key, index) }
    }

    /**
     * 启动/联网 resume：扫「日期/局目录」，
     * 只传没 .uploaded 标记或标记尺寸≠当前的成品；无成品但有片段且有 pending 的局先合并再传。
     */
    fun resume(c: Context) {
        if (!Settings.cosOn) { App.log(TAG, "resume skip: cosOn=false（本地文件保留，后期手动拷）"); return }
        // The flag is checked and set without a lock; only the first caller gets past it.
        if (resumed) return; resumed = true
        io.execute {
            try {
                val root = Storage.root(c)
                val games = ArrayList<Pair<File,String>>()        // (局文件, key)
                val loose = ArrayList<Pair<File,Int>>()           // (无合并产物的残留局目录, game)
                root.listFiles()?.filter {
                    // Only top-level folders named with exactly eight digits are treated as date
                    // folders.
                    it.isDirectory && it.name.length == 8 && it.name.all{ch->ch.isDigit()}
                }?.forEach { d ->
                    (d.listFiles()?.filter { sub -> sub.isDirectory && sub.name != TEMP_DIR && sub.name.contains("_") })?.forEach { layer ->
                        if (games.size + loose.size >= RESUME_MAX) return@forEach
                        val segs = layer.name.split("_")
                        // Five or more segments take the last one as the game number, three take
                        // the third, and any other count or a non-numeric value skips the layer.
                        val gameNum = if (segs.size >= 5) segs.last().toIntOrNull()
                            else if (segs.size == 3) segs[2].toIntOrNull() else null
                        if (gameNum != null) {
                            val localVideo = File(layer, "")
                            if (localVideo.isDirectory) {
                                // 有本地成品 → 标记未传才上；无成品但有片段 + pending → 补合并
                                val vid = GameAssembler.outFile(layer, gameNum)
                                if (vid.exists() && vid.length() > 0) {
                                    val stamp = File(layer, "${vid.name}.uploaded")
                                    val sz = uploadedSize(stamp)
                                    // A video is queued when it has no stamp or its stamp differs
                                    // from the current length, such as a stamp of 1000 against a
                                    // 2000-byte file.
                                    if (sz == null || sz != vid.length()) {
                                        val ck = keyForGameVideo(layer, vid.name)
                                        // If the layer name cannot form a key, the video is not
                                        // queued.
                                        if (ck != null) games.add(vid to ck)
                                    }
                                } else if (localVideo.listFiles()?.any { it.isFile && it.name.startsWith("") && it.name.endsWith("") } == true) {
                                    // Segments without a pending marker are left alone; only
                                    // marked layers are merged.
                                    if (GameAssembler.pendingFile(layer).exists()) loose.add(layer to gameNum)
                                }
                            }
                        }
                    }
                }
                if (games.isEmpty() && loose.isEmpty()) return@execute
                // Logs how many layers need merging and how many videos need uploading.
                App.log(TAG, "${loose.size}${games.size}")
                // 先把残留局合并 + 上传（合并失败的留 pending 下次再试）
                loose.forEach { (dir, gameNum) ->
                    val v = GameAssembler.assemble(dir, gameNum) ?: return@forEach
                    val ck = keyForGameVideo(dir, v.name) ?: return@forEach
                    // Merged layers go before existing videos. Each success writes the size stamp
                    // and then clears the pending marker.
                    if (upload(v, ck, -1, false)) {
                        try { File(dir, "${v.name}.uploaded").writeText(v.length().toString(), Charsets.UTF_8) } catch (_: Throwable) {}
                        GameAssembler.clearPending(dir)
                    }
                }
                games.forEach { (vf, ck) ->
                    if (upload(vf, ck, -1, false)) {
                        try { File(vf.parentFile, "${vf.name}.uploaded").writeText(vf.length().toString(), Charsets.UTF_8) } catch (_: Throwable) {}
                        // Clears pending for the video's own layer directory, matching the stamp
                        // written just above.
                        vf.parentFile?.let { GameAssembler.clearPending(it) }
                    }
                }
            } catch (e: Exception) { App.logError(TAG, e) }
        }
    }

    // === 上传主体：重试 + 失败兜底 ===
    /**
     * @param markDone 上传成功后是否写 <name>.done 标记（临时层不写）。
     * 连续失败则本地保留，下次启动续传。
     */
    private fun upload(localFile: File, key: String, index: Int, markDone: Boolean = true): Boolean {
        for (attempt in 1..RETRY) {
            try {
                // 签名前先验存在：本地文件已被环形覆盖时直接 skip，不计 failed、不重试
                if (!localFile.exists()) { App.log(TAG, "skip (本地已被环形覆盖) key=$key"); return false }
                val presigned = sign(key, "PUT") ?: throw RuntimeException("presign 无 url")
                // put() throws on any non-2xx status, so reaching the lines after the catch means
                // the PUT succeeded.
                put(presigned, localFile)
            } catch (e: Exception) {
                App.log(TAG, "upload fail try=$attempt/$RETRY key=$key err=${e.message}")
                // Sleeps 2 s and then 4 s between tries; InterruptedException is swallowed and the
                // loop goes on.
                if (attempt < RETRY) { try { Thread.sleep(2000L * attempt) } catch (_: InterruptedException) {} }
                continue
            }
            uploaded++
            // 上传成功才写标记（临时层不需要）
            if (markDone && !key.contains("/$TEMP_DIR/")) {
                try { File(localFile.parentFile, "${localFile.name}.done").writeText("", Charsets.UTF_8) } catch (_: Throwable) {}
            }
            App.log(TAG, "uploaded $key (${localFile.length()/1024}")
            // 环形：只对临时层删 (index-RING) 对应的旧槽
            if (index >= 0 && key.contains("/${TEMP_DIR}/")) {
                val oldSlot = slotChar(index - RING)
                // Replaces the key's last path segment with the slot digit. For example,
                // "rec2/D/linshi/dev/x.mp4" with index 7 becomes "rec2/D/linshi/dev/2".
                val oldKey = key.substringBeforeLast('/') + "/" + oldSlot
                try {
                    // A failed sign or delete is only logged; the upload still returns true.
                    val dp = sign(oldKey, "DELETE")
                    if (dp != null) { delete(dp); App.log(TAG, "cos ring: deleted old slot $oldSlot") }
                } catch (e: Throwable) {
                    App.log(TAG, "cos ring delete 失败（不影响上传）: ${e.message}")
                }
            }
            return true
        }
        // Reached only after all RETRY attempts threw; the local file is kept.
        failed++
        App.log(TAG, "give up key=$key（本地片仍在，下次启动会续传）")
        return false
    }

    // === HTTP（走 HttpURLConnection） ===
    // 签名端点：POST key+method → 临时签名 URL。
    private fun sign(key: String, method: String): String? {
        // The token goes in the query string; the key and method go in the JSON body.
        val c = URL(Servers.at("https://apk.example/rec/cos_sign?token=$TOKEN")).openConnection() as HttpURLConnection
        try {
            c.apply {
                connectTimeout = 8000; readTimeout = 10000; requestMethod = "POST"; doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            val body = JSONObject().put("key", key).put("method", method).toString().toByteArray(Charsets.UTF_8)
            c.setFixedLengthStreamingMode(body.size)
            c.outputStream.use { it.write(body) }
            val code = c.responseCode
            val resp = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // The thrown message carries the status and response text, which callers log.
            if (code !in 200..299) throw RuntimeException("cos_sign HTTP $code $resp")
            val j = JSONObject(resp)
            if (!j.optBoolean("", false)) throw RuntimeException("cos_sign not ok: $resp")
            // A blank url becomes null, and both upload() and uploadText() turn null into a
            // retryable exception.
            return j.optString("url").ifBlank { null }
        } finally {
            c.disconnect()
        }
    }

    private fun put(signedUrl: String, file: File) {
        val c = URL(signedUrl).openConnection() as HttpURLConnection
        try {
            c.apply {
                connectTimeout = 10_000; readTimeout = 60_000; requestMethod = "PUT"; doOutput = true
                // The long overload declares the exact file length, so large videos stream without
                // being held in memory.
                setFixedLengthStreamingMode(file.length())
            }
            file.inputStream().use { input -> c.outputStream.use { input.copyTo(it) } }
            val code = c.responseCode
            if (code !in 200..299) {
                // Prefers the error stream and falls back to the input stream so the server's
                // message ends up in the exception.
                val err = (c.errorStream ?: c.inputStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                throw RuntimeException("PUT HTTP $code $err")
            }
        } finally {
            c.disconnect()
        }
    }

    private fun delete(signedUrl: String) {
        val c = URL(signedUrl).openConnection() as HttpURLConnection
        try {
            // No body is sent; only the status code is checked.
            c.connectTimeout = 8000; c.readTimeout = 15_000; c.requestMethod = "DELETE"
            val code = c.responseCode
            if (code !in 200..299) throw RuntimeException("DELETE HTTP $code")
        } finally {
            c.disconnect()
        }
    }

    /** 局目录的 session.json → 成品层。 */
    fun uploadGameJson(c: Context, gameDir: File) {
        if (!Settings.cosOn) return
        // Only a non-empty session.json in the game directory is sent.
        val f = File(gameDir, "session.json")
        if (!f.exists() || f.length() <= 0) return
        val key = keyForGameJson(gameDir, f.name) ?: return
        // Index -1 and markDone=false make this a plain upload with no marker; the result is only
        // logged.
        io.execute { App.log(TAG, "game json uploaded: $key ok=${upload(f, key, -1, false)}") }
    }
}
