/*
 * Keeps a camera recording as a continuous run of short slices. While idle, slices overwrite a
 * fixed ring of slots in the temp directory. Once a match is loaded, they become numbered files in
 * that game's directory. The recorder calls fileFor before each slice and onSlice after it, and
 * both share the state under `lock` with setLoaded, setScore, onGameChanged and clearLoaded. A
 * game switch or clear is only armed with a timestamp, and the first fileFor after TAIL_MS applies
 * it, so the old game gets a tail. Sealing writes session.json with an identity snapshot taken
 * when the switch was armed. File work and score-event fetches run in submission order on the
 * single `io` thread.
 */
package com.zalsanix.rec

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** 环形缓冲：常驻循环录制。
 *
 *  待机：seg_0001..seg_0300.mp4 在 _temp 内按槽号循环写（覆盖最老槽），
 *        同名覆盖 = 天然循环，磁盘恒为 ≤RING_SLICES 槽的硬上限。
 *  开赛（setLoaded）：把 _temp 最近 PREROLL_SLICES 片转入本场目录，之后写正式 seg_NNNN 文件；
 *        每场目录最多保留 GAME_KEEP_SEGMENTS 片。
 *  清台/到点（clearLoaded）：接尾 TAIL_MS 后回到 _temp 待机接着录。 */
object RingBuffer {
    private const val TAG = "RingBuffer"
    /**
     * The slot count is also the hard cap on idle slices on disk, because slot names repeat and
     * each new write replaces the old file.
     */
    const val RING_SLICES = 300   // 待机环槽数
    /**
     * trimGameSegments deletes the oldest files beyond this count.
     */
    private const val GAME_KEEP_SEGMENTS = 150
    private const val POS = "cam0"
    private const val WAIT_DIR = "wait"
    private const val WAIT_SLICES = 60
    private const val WAIT_UPLOAD_MS = 120_000L
    private const val TAIL_MS = 10_000L     // 局号切换/清台 的接尾时长
    /**
     * Example: if the temp directory holds 12 non-empty slices at setLoaded, only the newest 5 by
     * modification time move into the game.
     */
    private const val PREROLL_SLICES = 5    // 开赛时从 _temp 转入本场目录的最近片数
    private var tmp: File? = null
    /**
     * A single thread keeps manifest writes, carries and event fetches in the order they were
     * queued.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "rec2-ring").apply { isDaemon = true } }
    private val assembler = Executors.newSingleThreadExecutor { r -> Thread(r, "rec2-assemble").apply { isDaemon = true } }
    /**
     * It is invoked outside the lock, only when a tail ends and recording returns to the idle
     * ring.
     */
    @Volatile var onStateChanged: (() -> Unit)? = null
    private val lock = Any()
    private var sessionDay = ""
    private var matchCode = ""
    private var court = 0
    /**
     * Volatile so isLoaded can be read without the lock. All writes happen under `lock`.
     */
    @Volatile private var loaded = false
    private var gameNo = 1
    private var matchupId = ""
    private var tournamentId = ""
    private var teamAName = ""
    private var teamBName = ""
    private var teamAPlayers: List<String> = emptyList()
    private var teamBPlayers: List<String> = emptyList()
    private var winner = ""
    /**
     * A non-null value means a switch to this game number is armed. pendingSince records when the
     * tail started.
     */
    private var pendingGameNo: Int? = null
    /**
     * An armed clear. While it is set, clearLoaded and onGameChanged ignore new requests.
     */
    private var pendingToTemp = false
    private var pendingSince = 0L
    private var gameStartMs = 0L
    /**
     * Caches the directory whose numbering gameSeq continues. When the directory changes, gameSeq
     * is rebuilt from the highest seg_NNNN.mp4 already on disk.
     */
    private var lastGameDir: String? = null
    private var gameSeq = 0
    private var scoreA = 0; private var scoreB = 0
    /**
     * Each entry is [time ms, scoreA, scoreB], appended in time order. scoreAt relies on that
     * order.
     */
    private val scoreTimeline = mutableListOf<LongArray>()
    /**
     * Keyed by slice file name: [start ms, end ms, bytes, scoreA, scoreB]. It is cleared whenever
     * a new game begins.
     */
    private val sliceMeta = linkedMapOf<String, LongArray>()
    private var lastPollMs = 0L
    /**
     * Set only by clearLoaded and reset by setLoaded. Volatile for lock-free reads through
     * isManualStop.
     */
    @Volatile private var manualStop = false
    private var lastWaitUploadMs = 0L
    private var waitSeq = 0
    private var lastEventsFetchMs = 0L
    // 封局元信息快照：接尾切赛时用「旧比赛」身份封口，须切赛前就备好（切赛后身份已换）
    private var pendingSealMeta: SealMeta? = null
    /**
     * Set when a tail ends, before the asynchronous seal has been written.
     */
    @Volatile private var lastSealedGameNo = 0   // 最近一次封局的局号

    fun lastSealedGameNo() = lastSealedGameNo

    /** 每片起录时调，返回要写入的 .part 文件（目录建不出时为 null）。
     *  待机写 _temp 环槽；开赛后写本场目录的递增 seg_NNNN；接尾到点时在此切局/回 _temp 并封局。*/
    fun fileFor(c: Context, index: Int): File? {
        // The results of the locked section are held here so that sealing and the callback run
        // after the lock is released.
        var doSwitch = false; var sealDirPrev: File? = null; var sealGameNo = 0; var sealMeta: SealMeta? = null
        var out: File? = null
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // The clear check comes first. clearLoaded also drops any pending game number, so at
            // most one of these branches can apply.
            if (loaded && pendingToTemp && now - pendingSince >= TAIL_MS) {
                // The old game's directory and number are captured before gameNo or loaded change.
                // The armed snapshot is consumed so it cannot seal a later game.
                doSwitch = true; sealDirPrev = currentGameDir(c); sealGameNo = gameNo; sealMeta = pendingSealMeta; pendingSealMeta = null
                loaded = false; pendingToTemp = false; pendingGameNo = null
                lastSealedGameNo = sealGameNo
                lastWaitUploadMs = now
                App.log(TAG, "tail done -> back to _temp ring")
            } else if (loaded && pendingGameNo != null && now - pendingSince >= TAIL_MS) {
                sealDirPrev = currentGameDir(c); sealGameNo = gameNo; sealMeta = pendingSealMeta; pendingSealMeta = null
                lastSealedGameNo = sealGameNo
                // The switch takes the latest target: if the number changed again during the tail,
                // only the final one is used.
                gameNo = pendingGameNo!!
                scoreTimeline.clear()
                // The new game's timeline starts with the carried-over score, so scoreAt never
                // falls back to 0:0 for its first slices.
                scoreTimeline.add(longArrayOf(System.currentTimeMillis(), scoreA.toLong(), scoreB.toLong()))
                sliceMeta.clear()
                gameStartMs = System.currentTimeMillis()
                pendingGameNo = null
                App.log(TAG, "tail done -> switch to game $gameNo")
            }
            if (loaded) {
                if (sessionDay.isBlank()) sessionDay = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
                val dir = Storage.gameDir(c, sessionDay, matchCode, court, gameNo, POS)
                // Example: if the directory already holds seg_0007.mp4, the base is 7 and this
                // slice becomes seg_0008.part. Later slices count on from the cached value, even
                // before their .part files become .mp4.
                if (lastGameDir != dir.absolutePath) { lastGameDir = dir.absolutePath; gameSeq = gdirMaxIndex(dir); App.log(TAG, "game dir ${dir.name} seq base=$gameSeq") }
                gameSeq++
                out = if (dir.exists() || dir.mkdirs()) File(dir, "seg_%04d.part".format(Locale.US, gameSeq)) else null
            } else {
                // 待机：写 _temp 内 1..RING_SLICES 循环槽（ringSlot 把任意 index 映射到该范围）
                val td = tmp ?: Storage.tempDir(c).also { tmp = it }
                val slot = ringSlot(index)
                val ring = File(td, "seg_%04d.mp4".format(Locale.US, slot))
                // The old recording in the slot and its .uploaded marker are removed first, so the
                // slot never pairs new video with a stale marker.
                if (ring.exists()) runCatching { ring.delete() }
                runCatching { File(ring.absolutePath + ".uploaded").delete() }
                out = if (td.exists() || td.mkdirs()) File(td, "seg_%04d.part".format(Locale.US, slot)) else null
            }
        }
        if (doSwitch) onStateChanged?.invoke()
        sealDirPrev?.let { sealGameAndUpload(c, it, sealGameNo, sealMeta) }
        return out
    }

    private fun currentGameDir(c: Context): File? =
        if (sessionDay.isBlank() || matchCode.isBlank()) null else Storage.gameDir(c, sessionDay, matchCode, court, gameNo, POS).parentFile

    private fun sealGameAndUpload(c: Context, dir: File, game: Int, meta: SealMeta? = null, assemble: Boolean = true) {
        io.execute {
            // With assemble set the game goes on to sealAndAssemble, which also uploads it when
            // backup is on; the immediate seal of clearLoaded only writes the local session.json.
            if (assemble) { sealAndAssemble(c, dir, game, Settings.cosOn, meta ?: snapshotSealMeta()); return@execute }
            // The manifest is written under the lock because it reads sliceMeta and the timeline.
            // With no meta, the snapshot is taken when the task runs, not when it is queued.
            // "_seal" only serves as a child name, so its parent, dir, receives session.json.
            runCatching { synchronized(lock) { writeManifest(c, File(dir, "_seal"), game, meta ?: snapshotSealMeta()) } }.onFailure { App.logError(TAG, it) }
            App.log(TAG, "live: game $game sealed (local json only): ${dir.name}")
        }
    }

    /** 封局并上传封局 JSON，publish 时在后台队列拼装并发布整局视频*/
    private fun sealAndAssemble(c: Context, dir: File, game: Int, publish: Boolean, sm: SealMeta) {
        // The JSON is written synchronously before uploading, so the upload sees the finished
        // file.
        runCatching { synchronized(lock) { writeManifest(c, File(dir, "_seal"), game, sm) } }.onFailure { App.logError(TAG, it) }
        CosBackup.uploadGameJson(c, dir)
        App.log(TAG, "game $game sealed -> json uploaded: ${dir.name}")
        if (!publish) return
        // Marked before assembly starts, so a game cut off from here on is finished by resume.
        runCatching { GameAssembler.pendingFile(dir).createNewFile() }
        // Assembly runs on its own thread, so a long concatenation never delays slice handling on
        // `io`.
        assembler.execute {
            val video = GameAssembler.assemble(dir, game)
            if (video != null) {
                CosBackup.uploadGameVideo(c, dir, video, game)
                App.log(TAG, "game $game video published: ${video.name}")
            } else {
                App.log(TAG, "game $game assemble failed/skip（本地分片仍在，重启会补）")
            }
        }
    }

    /** 槽号 1..RING_SLICES；余数为 0 记作最后一槽，负数折回正区间 */
    private fun ringSlot(index: Int): Int {
        val r = index % RING_SLICES
        // Examples: index 301 gives slot 1, index 300 gives 300, index 0 gives 300, and -1 gives
        // 299.
        return if (r == 0) RING_SLICES else if (r < 0) r + RING_SLICES else r
    }

    fun init(c: Context) {
        val td = Storage.tempDir(c)
        synchronized(lock) {
            tmp = td
            // Only seg_ slices and .part leftovers are removed. Other files in the temp directory
            // stay.
            td.listFiles()?.forEach { f -> if (f.isFile && f.name.startsWith("seg_") && (f.name.endsWith(".mp4") || f.name.endsWith(".part"))) runCatching { f.delete() } }
            File(td, WAIT_DIR).listFiles()?.forEach { f -> if (f.isFile && f.name.startsWith("wait_")) runCatching { f.delete() } }
            lastWaitUploadMs = System.currentTimeMillis()
        }
        App.log(TAG, "init: _temp cleared, ring=$RING_SLICES slices")
        Retention.sweep(Storage.root(c), td)
    }

    fun isLoaded() = loaded
    fun currentGameNo() = gameNo
    /** true=人工清台；false=到点自动结束*/
    fun isManualStop() = manualStop
    /**
     * The temp directory is resolved lazily once and cached in `tmp` for fileFor and
     * carryTempIntoGame.
     */
    fun tempDir(c: Context): File = synchronized(lock) { tmp ?: Storage.tempDir(c).also { tmp = it } }

    /**
     * Input from callers describing a match, used by setLoaded and updateMeta.
     */
    data class MatchMeta(
        val matchupId: String = "",
        val tournamentId: String = "",
        val teamAName: String = "",
        val teamBName: String = "",
        val teamAPlayers: List<String> = emptyList(),
        val teamBPlayers: List<String> = emptyList(),
        val scoreA: Int = 0,
        val scoreB: Int = 0,
        val winner: String = ""
    )

    /**
     * A frozen copy of the same fields. It is taken at arm time so a seal reflects the game that
     * is ending.
     */
    data class SealMeta(
        val matchupId: String = "",
        val tournamentId: String = "",
        val teamAName: String = "",
        val teamBName: String = "",
        val teamAPlayers: List<String> = emptyList(),
        val teamBPlayers: List<String> = emptyList(),
        val scoreA: Int = 0,
        val scoreB: Int = 0,
        val winner: String = ""
    )

    /** 取封局瞬间的比赛身份快照（clear/switch 前调，届时 matchupId/teamAName 仍是旧场）*/
    private fun snapshotSealMeta() = synchronized(lock) { SealMeta(matchupId, tournamentId, teamAName, teamBName, teamAPlayers.toList(), teamBPlayers.toList(), scoreA, scoreB, winner) }

    /** 激活：记下比赛身份与比分，把 _temp 最近 PREROLL_SLICES 片转入本场目录，并刷新比分事件。*/
    fun setLoaded(c: Context, code: String, courtNo: Int, game: Int, meta: MatchMeta? = null) = io.execute {
        // This runs on `io`, so setLoaded returns before loaded becomes true. A fileFor call right
        // after may still write to the idle ring.
        synchronized(lock) {
        loaded = true
        sessionDay = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        matchCode = code
        court = courtNo
        // A game number of 0 or below is stored as 1.
        gameNo = game.coerceAtLeast(1)
        // Any armed switch or clear from before is dropped without sealing.
        pendingGameNo = null
        pendingToTemp = false
        manualStop = false   // 点开始 = 业务重启录制，清除人工/法定结束态，录制/状态行就地恢复
        lastPollMs = System.currentTimeMillis()
        pendingSealMeta = null   // 重开时残留的封局快照作废，防 switch/clear 误用脏身份
        gameStartMs = System.currentTimeMillis()
        // The timeline is seeded with the starting score at gameStartMs, so slices without their
        // own score resolve to it.
        scoreA = meta?.scoreA ?: 0; scoreB = meta?.scoreB ?: 0; scoreTimeline.clear(); scoreTimeline.add(longArrayOf(gameStartMs, scoreA.toLong(), scoreB.toLong())); sliceMeta.clear()
        matchupId = meta?.matchupId ?: ""; tournamentId = meta?.tournamentId ?: ""; teamAName = meta?.teamAName ?: ""; teamBName = meta?.teamBName ?: ""
        teamAPlayers = meta?.teamAPlayers ?: emptyList(); teamBPlayers = meta?.teamBPlayers ?: emptyList()
        winner = meta?.winner ?: ""
        App.log(TAG, "setLoaded day=$sessionDay code=$code court=$court game=$gameNo")
        // This must come after sessionDay, matchCode, court and gameNo are set, because the
        // destination directory is derived from them.
        val preroll = carryTempIntoGame(c)
        val gdir = Storage.gameDir(c, sessionDay, matchCode, court, gameNo, POS).parentFile
        // The carried pre-roll is uploaded the same way onSlice uploads the slices it carries.
        if (Settings.semiLive && Settings.cosOn) gdir?.let { preroll.forEach { f -> CosBackup.uploadGameSegment(c, it, f) } }
        // The fetch is queued behind this task rather than run inline, so it does not hold the
        // lock during a network call.
        io.execute { refreshEvents(c, true, gdir) }
        }
    }

    /**
     * An unchanged score adds no timeline entry. Example: setScore(3,2) twice leaves one entry.
     */
    fun setScore(a: Int, b: Int) { synchronized(lock) { if (a == scoreA && b == scoreB) return; scoreA = a; scoreB = b; scoreTimeline.add(longArrayOf(System.currentTimeMillis(), a.toLong(), b.toLong())) } }
    /** 运行期刷新比赛信息（只覆盖非空字段），保证 session.json 不空*/
    fun updateMeta(meta: MatchMeta) { synchronized(lock) { if (meta.matchupId.isNotBlank()) matchupId = meta.matchupId; if (meta.tournamentId.isNotBlank()) tournamentId = meta.tournamentId; if (meta.teamAName.isNotBlank()) teamAName = meta.teamAName; if (meta.teamBName.isNotBlank()) teamBName = meta.teamBName; if (meta.teamAPlayers.isNotEmpty()) teamAPlayers = meta.teamAPlayers; if (meta.teamBPlayers.isNotEmpty()) teamBPlayers = meta.teamBPlayers; if (meta.winner.isNotBlank()) winner = meta.winner } }

    /** 清台/到点：先接尾 TAIL_MS，然后回到 _temp 待机循环接着录。*/
    fun clearLoaded(c: Context, manual: Boolean = false) {
        val dir: File?
        val g: Int
        synchronized(lock) {
            // This is a no-op when nothing is loaded or a clear is already armed, so repeated
            // clears do not restart the tail.
            if (!loaded || pendingToTemp) return
            // Clearing overrides an armed game switch by discarding pendingGameNo.
            pendingToTemp = true; pendingGameNo = null; pendingSince = System.currentTimeMillis(); manualStop = manual
            // The snapshot is used by fileFor when the tail ends. The immediate seal below takes
            // its own snapshot on the io thread.
            pendingSealMeta = snapshotSealMeta()
            App.log(TAG, "clearLoaded: schedule ${TAIL_MS}ms tail then back to _temp")
            dir = Storage.gameDir(c, sessionDay, matchCode, court, gameNo, POS).parentFile
            g = gameNo
        }
        // Events are fetched first, then the seal runs, both queued now, so both describe the game
        // as it was when the clear was requested.
        io.execute { refreshEvents(c, true, dir) }; dir?.let { sealGameAndUpload(c, it, g, assemble = false) }
    }

    private fun carryTempIntoGame(c: Context, newRing: File? = null): List<File> {
        val td = tmp ?: return emptyList()
        val gdir = Storage.gameDir(c, sessionDay, matchCode, court, gameNo, POS).apply { mkdirs() }
        // With newRing set, only that single finished ring slice is carried, and only if it really
        // lies in the temp directory. Without it, the newest PREROLL_SLICES non-empty slices are
        // taken as pre-roll.
        val src = if (newRing != null) {
            if (newRing.isFile && newRing.name.startsWith("seg_") && newRing.name.endsWith(".mp4")) {
                if (newRing.parentFile?.absolutePath == td.absolutePath) listOf(newRing) else emptyList()
            } else emptyList()
        } else (td.listFiles()?.filter { it.isFile && it.name.startsWith("seg_") && it.name.endsWith(".mp4") && it.length() > 0L }
            ?.sortedBy { it.lastModified() }?.takeLast(PREROLL_SLICES) ?: emptyList())
        if (src.isEmpty()) return emptyList()
        val moved = mutableListOf<File>()
        if (lastGameDir != gdir.absolutePath) { lastGameDir = gdir.absolutePath; gameSeq = gdirMaxIndex(gdir) }
        // Each file gets the next sequence number. If a rename fails, for example across file
        // systems, the file is copied and then the source is deleted.
        src.forEach { f -> gameSeq++; val dst = File(gdir, "seg_%04d.mp4".format(Locale.US, gameSeq)); if (!runCatching { f.renameTo(dst) }.getOrDefault(false)) runCatching { f.copyTo(dst, true); f.delete() }; moved.add(dst) }
        App.log(TAG, "carry ${src.size} pre-roll slice(s) into game dir, seq=$gameSeq")
        return moved
    }

    private fun gdirMaxIndex(dir: File): Int {
        val names = dir.listFiles()?.filter { it.isFile && it.name.startsWith("seg_") && it.name.endsWith(".mp4") }?.map { it.name } ?: emptyList()
        // Example: seg_0003.mp4 and seg_0012.mp4 give 12, and an empty or missing directory gives
        // 0. Files that are not .mp4 are ignored.
        return names.mapNotNull { Regex("seg_(\\d+)").find(it)?.groupValues?.get(1)?.toIntOrNull() }.maxOrNull() ?: 0
    }

    /** 切片入库（异步）。startMs..endMs 是该片覆盖的起止时间，记入 session.json 的切片清单。*/
    fun onSlice(c: Context, file: File, index: Int, startMs: Long, endMs: Long, bytes: Long) =
        io.execute {
            var gdir: File? = null
            var slStart = startMs
            var slEnd = endMs
            synchronized(lock) {
                // While idle, nothing is recorded in sliceMeta. slStart and slEnd keep their
                // values, which is what lets the wait-upload check below run.
                if (!loaded) return@synchronized
                // A slice that started in the ring before setLoaded finishes in the temp
                // directory. It is moved into the game directory here.
                val newRing = file.parentFile?.absolutePath == tmp?.absolutePath
                val preroll = if (newRing) carryTempIntoGame(c, file) else emptyList()
                // After a carry the slice stands in the game directory under its new name.
                val slice = preroll.lastOrNull() ?: file
                sliceMeta[slice.name] = longArrayOf(slStart, slEnd, bytes, scoreA.toLong(), scoreB.toLong())
                writeManifest(c, slice, gameNo, null)
                gdir = slice.parentFile?.parentFile
                // Files are trimmed after the manifest is written, so session.json is refreshed on
                // the next slice.
                trimGameSegments(slice.parentFile)
                if (Settings.semiLive && Settings.cosOn) {
                    App.log(TAG, "onSlice semiLive → upload segment ${file.name}")
                    gdir?.let {
                        // After a carry, the moved pre-roll files are uploaded in place of the
                        // original file, which no longer sits at its old path.
                        if (preroll.isNotEmpty()) preroll.forEach { f -> CosBackup.uploadGameSegment(c, it, f) }
                        else if (file.parentFile?.absolutePath != tmp?.absolutePath) CosBackup.uploadGameSegment(c, it, file)
                    }
                }
                // These are zeroed only on the loaded path, so a wait upload is considered only
                // for idle slices.
                slStart = 0L
                slEnd = 0L
            }
            // Outside the lock, this fetch is throttled to once every 30 s.
            gdir?.let { refreshEvents(c, false, it) }
            if (gdir == null && slEnd > 0 && Settings.cosOn) maybeWaitUpload(c, slStart, slEnd)
        }

    private fun trimGameSegments(gdir: File?) {
        if (gdir == null) return
        runCatching {
            val files = gdir.listFiles { f -> f.isFile && f.name.endsWith(".mp4") } ?: return
            // Files are ordered by modification time, so the oldest slices are removed first.
            val sorted = files.sortedBy { it.lastModified() }
            val excess = sorted.size - GAME_KEEP_SEGMENTS
            if (excess <= 0) return
            var deleted = 0
            // Example: with 153 files, the excess is 3. A file that fails to delete is passed over
            // and the next oldest is tried.
            for (f in sorted) { if (deleted >= excess) break; if (f.delete()) deleted++ }
            if (deleted > 0) App.log(TAG, "trimGameSegments: removed $deleted old segment(s), keep ≤ $GAME_KEEP_SEGMENTS")
        }.onFailure { App.logError(TAG, it) }
    }

    /** 待机时每 WAIT_UPLOAD_MS 把最近 WAIT_SLICES 个环槽片拼成一个 wait 文件（在拼装线程）并上传。*/
    private fun maybeWaitUpload(c: Context, startMs: Long, endMs: Long) {
        val segs: List<File>; val out: File; val waitNo: Int
        synchronized(lock) {
            val now = System.currentTimeMillis()
            if (now - lastWaitUploadMs < WAIT_UPLOAD_MS) return
            val td = tmp ?: return
            segs = td.listFiles()?.filter { it.isFile && it.name.startsWith("seg_") && it.name.endsWith(".mp4") && it.length() > 0L }
                ?.sortedBy { it.lastModified() }?.takeLast(WAIT_SLICES) ?: emptyList()
            if (segs.isEmpty()) return
            lastWaitUploadMs = now
            waitNo = ++waitSeq
            out = File(File(td, WAIT_DIR), "wait_%04d.mp4".format(Locale.US, waitNo))
        }
        // The span starts one slice before the oldest slice ended and ends with this slice.
        val spanStart = segs.first().lastModified() - (endMs - startMs)
        assembler.execute { assembleWaitSegments(segs, out, c, spanStart, endMs, waitNo) }
    }

    private fun assembleWaitSegments(segs: List<File>, out: File, c: Context, startMs: Long, endMs: Long, waitNo: Int) {
        val assembled = GameAssembler.assembleInto(segs, out)
        if (assembled != null) {
            CosBackup.uploadWaitSegment(c, assembled, startMs, endMs, waitNo)
        } else {
            // When assembly fails, no upload is made. The source slices remain in the ring until
            // their slots are overwritten.
            App.log(TAG, "wait#$waitNo assemble failed（原始片仍在环形，下轮重试）")
        }
    }

    /** 记分牌新局号 → 先接尾 TAIL_MS 再切到新局；未加载或正在回 _temp 时跳过；局号 <1 按 1；已在等待切换时只更新目标局号*/
    fun onGameChanged(c: Context, newGame: Int, pollMs: Long) {
        var refreshDir: File? = null; var arm = false; var mid = ""
        synchronized(lock) {
            val g = newGame.coerceAtLeast(1)
            lastPollMs = pollMs
            // A repeat of the current game with nothing pending is ignored.
            if (!loaded || pendingToTemp || g == gameNo && pendingGameNo == null) return@synchronized // 未加载/正在回 _temp/已是本场
            if (pendingGameNo == null) {
                // Only the first change starts the tail timer. Later changes during the tail only
                // replace the target, so the switch still happens TAIL_MS after the first one.
                // Example: game 2 changes to 3 at t and to 4 at t+4 s, and fileFor switches to 4
                // at its first call after t+10 s.
                pendingGameNo = g
                pendingSince = System.currentTimeMillis()
                arm = true
                refreshDir = currentGameDir(c)
                mid = matchupId
                // The identity is frozen now because updateMeta may bring in the next matchup
                // before the tail ends.
                pendingSealMeta = snapshotSealMeta()
                App.log(TAG, "game $gameNo -> $g scheduled (${TAIL_MS}ms tail then switch)")
            } else {
                pendingGameNo = g
                App.log(TAG, "game target updated -> $g")
            }
        }
        // The captured matchup id is passed on, so the fetch serves the ending game even if
        // matchupId changes before it runs.
        if (arm) io.execute { refreshEvents(c, true, refreshDir, mid) }
    }

    /** 立即封当前局：刷新 events.json 并写封局 JSON（不改录制状态），完成后回调 onDone*/
    fun flush(c: Context, onDone: () -> Unit) = io.execute {
        var dir: File? = null; var g = 0
        synchronized(lock) {
            // When nothing is loaded, no directory is chosen, and only onDone runs.
            if (loaded) {
                dir = Storage.gameDir(c, sessionDay, matchCode, court, gameNo, POS).parentFile
                g = gameNo
            }
        }
        // This forced fetch bypasses the 30 s throttle and finishes before the seal is queued.
        dir?.let { refreshEvents(c, true, it) }
        dir?.let { sealGameAndUpload(c, it, g) }
        // Queued behind the seal, so onDone runs once the game is sealed.
        io.execute(onDone)
    }

    private fun writeManifest(c: Context, lastFile: File, game: Int, meta: SealMeta? = null) {
        val gdir = lastFile.parentFile ?: return
        val arr = JSONArray()
        var lastA: Int? = null; var lastB: Int? = null
        // Names are zero-padded, so sorting them gives numeric slice order. A seal writes into the
        // game folder, so the slices of its camera folder are listed too.
        listOf(gdir, File(gdir, POS)).flatMap { Storage.videos(it) }.sortedBy { it.name }
            .forEach { f ->
                val m = sliceMeta[f.name]
                // A slice without recorded metadata uses its modification time as the start and a
                // nominal end 2000 ms later. Example: 1000 gives start 1000, end 3000 and duration
                // 2000.
                val st = m?.getOrNull(0) ?: f.lastModified()
                val en = m?.getOrNull(1) ?: (st + 2000L)
                // The score stored with the slice is preferred. Otherwise it is taken from the
                // timeline at the slice's start.
                val (sa, sb) = if (m != null) (m.getOrNull(3)?.toInt() to m.getOrNull(4)?.toInt()).let { (a, b) -> if (a != null && b != null) a to b else scoreAt(st) } else scoreAt(st)
                lastA = sa; lastB = sb
                arr.put(JSONObject().apply {
                    put("file", f.name); put("bytes", f.length())
                    put("start_ms", st); put("end_ms", en)
                    put("duration_ms", (en - st).coerceAtLeast(0L))
                    put("start_at_local", fmtFull(st))
                    put("score_a", sa); put("score_b", sb)
                })
            }
        val now = System.currentTimeMillis()
        val obj = JSONObject().apply {
            put("schema", "zalsanix.rec2.game.v2"); put("app", "com.zalsanix.rec2")
            put("session", sessionDay); put("session_date", sessionDay)
            put("match_code", matchCode); put("court", court)
            put("game_no", game); put("matchup_id", meta?.matchupId ?: matchupId)
            put("tournament_id", meta?.tournamentId ?: tournamentId)
            put("match", JSONObject().apply {
                put("access_code", matchCode); put("court", court); put("game_no", game)
                put("team_a_name", meta?.teamAName ?: teamAName)
                put("team_a_players", JSONArray(meta?.teamAPlayers ?: teamAPlayers))
                put("team_b_name", meta?.teamBName ?: teamBName)
                put("team_b_players", JSONArray(meta?.teamBPlayers ?: teamBPlayers))
                put("winner", meta?.winner ?: winner)
            })
            // The final score comes from the last listed slice, then the sealed snapshot, then the
            // live score.
            put("score", JSONObject().apply { put("last_a", lastA ?: meta?.scoreA ?: scoreA); put("last_b", lastB ?: meta?.scoreB ?: scoreB); put("updated_at_local", fmtFull(now)) })
            if (gameStartMs > 0) { put("started_at_local", fmtFull(gameStartMs)); put("started_at_ms", gameStartMs) }
            put("updated_at_local", fmtFull(now))
            put("ring_temp", false)
            put("slice_count", arr.length())
            put("slices", arr)
        }
        runCatching { File(gdir, "session.json").writeText(obj.toString(2), Charsets.UTF_8) }.onFailure { App.logError(TAG, it) }
    }

    // 拉取比分事件写 events.json：mid 为空时用当前 matchupId；非 force 时 30s 内不重复拉取
    private fun refreshEvents(c: Context, force: Boolean, dir: File?, mid: String = "") {
        if (dir == null) return
        // A blank mid falls back to the current matchupId. If that is also blank, nothing is
        // fetched.
        val m = mid.ifBlank { synchronized(lock) { matchupId } }.ifBlank { return }
        val now = System.currentTimeMillis()
        // The throttle timestamp is set before the fetch, so a failed or empty fetch still counts
        // as a fetch for 30 s.
        if (!force && now - lastEventsFetchMs < 30_000L) return
        lastEventsFetchMs = now
        val arr = MatchApi.fetchScoreEvents(m) ?: return
        // An empty or failed result leaves any existing events.json as it is.
        if (arr.length() == 0) return
        val obj = JSONObject().apply {
            put("schema", "zalsanix.game.v1"); put("game_no", gameNo)
            put("matchup_id", m); put("access_code", matchCode); put("court", court)
            put("date", sessionDay); put("fetched_at_local", fmtFull(now))
            put("events", arr)
        }
        runCatching { File(dir, "events.json").writeText(obj.toString(2), Charsets.UTF_8) }
            .onFailure { App.logError(TAG, it) }
        App.log(TAG, "events.json written: ${arr.length()} event(s)")
    }

    private fun scoreAt(atMs: Long): Pair<Int, Int> {
        var a = 0; var b = 0
        // Example: with the timeline [(100,0,0),(500,1,0),(900,1,1)], time 600 gives 1:0, and any
        // time before 100 gives 0:0.
        for (ev in scoreTimeline) { if (ev[0] <= atMs) { a = ev[1].toInt(); b = ev[2].toInt() } else break }
        return a to b
    }
    /**
     * A new formatter is made on each call, because SimpleDateFormat cannot be shared between the
     * io and caller threads.
     */
    private fun fmtFull(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(ms))
}
