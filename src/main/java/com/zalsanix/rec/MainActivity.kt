/*
 * Runs the recording screen: a camera preview through SliceRecorder, manual start and stop of
 * recording and live push, and background polling that ties each recorded game to the match
 * server's score. Score polling every 2 s and schedule polling every 10 s loop on a dedicated
 * HandlerThread. Each network fetch runs on its own short-lived Thread and posts its result back
 * to the main Handler, so snap, matchups, currentGameNo and the lastFed fields are only written on
 * the main thread. pollScore decides when RingBuffer enters a game (setLoaded) and when it seals
 * one (clearLoaded), and renderMatchInfo and renderStatus redraw from that state. Preparing the
 * camera needs both a ready surface and camera permission, so tryPrepare is retried from every
 * callback that can supply either one.
 */
package com.zalsanix.rec

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.zalsanix.rec.databinding.ActivityMainBinding
import java.io.File

/**
 * 录制主页：相机预览、手动录制/直播、比赛比分轮询与比赛信息展示。
 */
class MainActivity : AppCompatActivity(), TextureView.SurfaceTextureListener {

    private lateinit var b: ActivityMainBinding
    /**
     * Non-null only after tryPrepare's setPreview succeeded; set back to null in onDestroy and
     * killAndExit.
     */
    private var rec: SliceRecorder? = null
    /**
     * Guards tryPrepare so the recorder is built once; reset only together with rec.
     */
    private var prepared = false
    /**
     * True from a successful startRecording until a manual stop or exit; pollScore auto-loads a
     * game only while this is set.
     */
    private var recording = false
    private var surfaceReady = false
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Volatile because pollScore reads it on the poll thread as well as inside main-thread
     * callbacks.
     */
    @Volatile private var exiting = false   // 退出流程中置位，轮询回调不再动作

    private val pollThread = HandlerThread("rec2-poll").apply { start() }            // 取数专用后台线程，避免阻塞 UI
    /**
     * Only schedules the PollTask chains; each task starts its own Thread for the network call, so
     * this looper is never blocked by I/O.
     */
    private val poll = Handler(pollThread.looper)
    // 本场当前局号（来自赛务端快照）
    private var currentGameNo = 1

    // 当前赛程缓存，用于比赛信息卡片与入局元数据
    private var matchups: List<MatchApi.MatchupBrief> = emptyList()
    // 最近一次取到的比赛快照；null=尚未取到
    private var snap: MatchApi.Snapshot? = null
    // 入局后最近一次喂入 RingBuffer 的 A/B 比分
    private var lastFedA = 0
    /**
     * Kept as a floor for the final-score refresh when the game number changes, and reset to 0 on
     * every auto-load.
     */
    private var lastFedB = 0
    // 已补取终分的局号：每局只补取一次
    private var finalBoardFetchedGame = 0

    /**
     * Runs fn and then re-posts itself, so the chain continues until removeCallbacks; the delay
     * counts from the end of fn, not at a fixed rate. Callers remove before posting so onCreate
     * and onResume never stack two chains.
     */
    private inner class PollTask(private val delayMs: Long, private val fn: () -> Unit) : Runnable {
        override fun run() {
            fn()
            poll.postDelayed(this, delayMs)
        }
    }

    private val scoreTask = PollTask(2_000) { pollScore() }

    /**
     * Runs on the main Handler every 60 s; started in onResume and removed in onPause and
     * onDestroy, so discovery only runs while the screen is visible.
     */
    private val discoverTask = object : Runnable {
        override fun run() {
            pollDiscover()
            ui.postDelayed(this, 60_000)
        }
    }

    private val matchupsTask = PollTask(10_000) { pollMatchups() }

    // 比赛状态是否表示已结束（done/finish/end/complete/close 开头，且不是进行中或未开始）
    private fun isMatchEnded(status: String): Boolean {
        // Examples: "Finished" gives true, "ongoing" and "pending" give false, and a blank status
        // gives false.
        val s = status.trim().lowercase()
        return s.isNotBlank() && s != "ongoing" && s != "pending" &&
            s != "live" && s != "playing" &&
            (s.startsWith("done") || s.startsWith("finish") || s.startsWith("end") || s.startsWith("complete") || s.startsWith("close"))
    }

    /** 局终后向赛务端补取该局终分，覆盖烧录分数板。
     * 取回比分低于已喂入的画面比分（fedA/fedB）时视为过期，保留不改。 */
    private fun refreshFinalScoreBoard(gameNo: Int, fedA: Int = 0, fedB: Int = 0) {
        Thread {
            // Fetches the whole court schedule and picks the entry for gameNo; a failed fetch or a
            // missing entry drops the refresh silently.
            val ms = runCatching { MatchApi.fetchMatchups(Settings.matchCode, Settings.court) }.getOrNull() ?: return@Thread
            val m = ms.firstOrNull { it.matchNo == gameNo } ?: return@Thread
            // Example: fed 21:19 but the server returns 20:19, so the fetched board is older than
            // the picture and is not applied.
            if (m.scoreA >= fedA && m.scoreB >= fedB) {
                ui.post {
                    // The post can arrive after the activity has finished, so it is checked again
                    // here.
                    if (isFinishing || isDestroyed) return@post
                    rec?.setScore(ScoreBurner.ScoreData(
                        m.teamAName, m.teamAPlayers.joinToString("/"), m.scoreA,
                        m.teamBName, m.teamBPlayers.joinToString("/"), m.scoreB))
                    App.log("pollScore", "final board game $gameNo -> ${m.scoreA}:${m.scoreB}")
                }
            } else {
                App.log("pollScore", "final board stale ${m.scoreA}:${m.scoreB} < fed $fedA:$fedB, keep")
            }
        }.start()
    }

    // 按 A/B 比分判断本局是否到终局：未到 targetScore（默认 21）返回 false；
    // winBy2 时须净胜两分，否则到封顶分（targetScore + 9）才算终局
    private fun scoreReachedEnd(s: MatchApi.Snapshot): Boolean {
        // Both values are in team A/B terms regardless of which side A plays on.
        val a = scoreAof(s); val b = scoreBof(s)
        val hi = maxOf(a, b); val lo = minOf(a, b)
        // A 0:0 board never ends a game.
        if (hi <= 0) return false
        val target = if (s.targetScore > 0) s.targetScore else 21
        if (s.winBy2) {
            if (hi < target) return false
            // With target 21: 22:20 ends; 21:20 does not; 30:29 ends because 30 reaches the cap 21
            // + 9.
            if (hi - lo < 2) {
                val capTarget = target + 9
                if (hi >= capTarget) return true   // 到封顶分直接终局
                return false
            }
            return true
        }
        // Without winBy2 any side reaching the target ends the game, e.g. 21:20.
        return hi >= target
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        // The surface callbacks below set surfaceReady and drive tryPrepare.
        b.preview.surfaceTextureListener = this
        b.btnRec.setOnClickListener { toggleRecord() }
        b.btnFiles.setOnClickListener {
            try {
                startActivity(Intent(this, VideoListActivity::class.java))
            } catch (e: Throwable) {
                App.logError("btnFiles", e)
                toast("打不开录像列表：" + (e.message ?: e.javaClass.simpleName))
            }
        }
        b.btnSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        b.btnFree.setOnClickListener { confirmFreeMode() }
        b.btnExit.setOnClickListener { confirmExit() }

        // Places the bars into the side bands before the first layout so they start on the correct
        // side.
        applyBandRoles()
        b.preview.post { applyTransform() }

        // Loaded before the poll tasks are posted, since pollScore and pollMatchups read matchCode
        // and court on the poll thread.
        Settings.load(this)
        // 启动时续传上次没传完的局（只跑一次）
        CosBackup.resume(this)
        // 取数不走 UI 线程：在后台 Handler 上循环
        poll.removeCallbacks(scoreTask); poll.post(scoreTask)
        poll.removeCallbacks(matchupsTask); poll.post(matchupsTask)

        // 缓冲状态变化时重绘状态
        RingBuffer.onStateChanged = { ui.post { renderStatus() } }

        // If everything is already granted no result callback follows, and preparation relies on
        // the surface callback instead.
        ensurePermissions()
        // 延迟检查更新
        ui.postDelayed({ checkUpdate() }, 1500)
    }

    private fun ensurePermissions() {
        // Location is used only by pollDiscover through LocationHelper.
        val need = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        val miss = need.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (miss.isNotEmpty()) ActivityCompat.requestPermissions(this, miss.toTypedArray(), REQ_PERM)
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Called whatever was granted; tryPrepare re-checks the camera permission itself.
        if (requestCode == REQ_PERM) tryPrepare()
    }

    override fun onResume() {
        super.onResume()
        // Both calls are skipped while rec is null, before the first successful prepare.
        rec?.setForeground(true); rec?.resumeCamera()
        Settings.load(this)
        rec?.setScoreBurnEnabled(Settings.burnScore)
        renderStatus()
        // Retried here because the surface or permission may have become ready while paused.
        tryPrepare()
        // 回到页面：立即拉一次最新比分，不等轮询
        poll.removeCallbacks(scoreTask); poll.post(scoreTask)
        // 立即拉一次赛程，不等轮询
        poll.removeCallbacks(matchupsTask); poll.post(matchupsTask)
        ui.removeCallbacks(discoverTask); ui.post(discoverTask)
    }
    /**
     * Only discovery stops; score and schedule polling keep running on the poll thread while
     * paused.
     */
    override fun onPause() { rec?.setForeground(false); ui.removeCallbacks(discoverTask); super.onPause() }
    /**
     * Stops the task chains first, then the looper, then recording before releasing the recorder.
     */
    override fun onDestroy() {
        ui.removeCallbacks(discoverTask); poll.removeCallbacks(scoreTask); poll.removeCallbacks(matchupsTask)
        // Fetch threads already started may still post to ui afterwards; their callbacks check
        // isFinishing and isDestroyed.
        pollThread.quitSafely()
        runCatching { rec?.stopRecording() }
        runCatching { rec?.release() }
        rec = null; prepared = false
        super.onDestroy()
    }

    // 旋转时重新分配上下栏到两侧色带，并更新预览变换
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyBandRoles()
        b.preview.post { applyTransform() }
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        // surfaceReady is set before tryPrepare, which returns early without it.
        surfaceReady = true; b.preview.post { applyTransform() }; tryPrepare()
    }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) { b.preview.post { applyTransform() } }
    /**
     * Detaches the recorder's preview target before the texture goes away; returning true lets
     * TextureView release the SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean { surfaceReady = false; runCatching { rec?.setPreview(null) }; return true }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

    /**
     * Sizes the buffer to the fixed camera frame and builds a matrix that rotates the stretched
     * buffer by BASE_PREVIEW_ROTATION and scales it to fit whole inside the view.
     */
    private fun applyTransform() {
        val st = b.preview.surfaceTexture ?: return
        val vw = b.preview.width.toFloat(); val vh = b.preview.height.toFloat()
        // Before layout the view has zero size; the posted calls from onCreate and the surface
        // callbacks retry.
        if (vw <= 0 || vh <= 0) return
        val sn = Settings.FIXED
        st.setDefaultBufferSize(sn.width, sn.height)
        val sw = sn.width.toFloat(); val sh = sn.height.toFloat()
        // Example: a 1000×500 view and a 1920×1080 frame give scale = min(0.52, 0.463) = 0.463,
        // shown as about 889×500.
        val scale = minOf(vw / sw, vh / sh)   // 整幅保留，缩放进控件中
        val m = Matrix()
        m.setTranslate(vw / 2f, vh / 2f)
        m.preRotate(BASE_PREVIEW_ROTATION.toFloat())
        // TextureView first stretches the buffer to vw×vh; this scale turns that into scale*sh by
        // scale*sw, which the 270° rotation turns into a scale*sw by scale*sh picture.
        m.preScale(scale * sh / vw, scale * sw / vh)
        m.preTranslate(-vw / 2f, -vh / 2f)
        b.preview.setTransform(m)
    }

    // 按屏幕方向把上栏/下栏放入左右两条色带
    private fun applyBandRoles() {
        // Rotations 0 and 90 put the top bar in the left band; 180 and 270 swap the bands.
        val rot = (getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        val (topBand, bottomBand) = if (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_90) Pair(b.bandLeft, b.bandRight)
        else Pair(b.bandRight, b.bandLeft)
        moveInto(topBand, b.topBar)
        moveInto(bottomBand, b.bottomBar)
    }
    private fun moveInto(parent: ViewGroup, child: View) {
        // Removed from its old parent first, since addView rejects a child that still has a
        // parent.
        if (child.parent == parent) return
        (child.parent as? ViewGroup)?.removeView(child)
        parent.addView(child)
    }

    /**
     * 向后端申请直播流；失败时沿用已保存的流名。
     */
    private fun ensureStreamAssigned() {
        // assignBlocking returns the assignment or null; on null the saved stream settings stay
        // unchanged.
        val a = LiveStreamAllocator.assignBlocking(this, Settings.streamName) ?: run {
            App.log("MainActivity", "live stream assign failed, use saved: ${Settings.streamName}")
            return
        }
        Settings.streamName = a.stream
        Settings.channel = Settings.clampChannel(a.channel)  // 限定通道取值范围
        Settings.cssPushUrl = a.pushUrl
        // Persisted so a later failed assignment can fall back to these values.
        Settings.save(this)
        App.log("MainActivity", "live stream assigned: ${a.stream} ch=${a.channel}")
    }

    private fun tryPrepare() {
        // Needs an unprepared state, a live surface, camera permission and a non-null
        // SurfaceTexture; any miss returns quietly for a later retry.
        if (prepared || !surfaceReady) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        val st = b.preview.surfaceTexture ?: return

        // Recorder callbacks are given the main Handler.
        val r = SliceRecorder(ui).apply {
            setScoreBurnEnabled(Settings.burnScore) // 按设置决定是否烧录比分
            setCallback(object : SliceRecorder.Callback {
                override fun onSlice(file: File, index: Int, startMs: Long, endMs: Long, bytes: Long) {
                    // Every finished slice is handed to RingBuffer, which files it under the
                    // loaded game or temporary storage.
                    RingBuffer.onSlice(this@MainActivity, file, index, startMs, endMs, bytes)
                }
                // Errors are posted to the main thread before showing a toast.
                override fun onError(msg: String) { ui.post { toast(msg) } }
            })
        }
        App.log("MainActivity", "mode: semiLive=${Settings.semiLive} sliceSec=${Settings.recParams().sliceSec}")
        run {
            // prepare is called before the try block, so only the steps after it are caught below.
            r.prepare(this, Settings.recParams())
            try {
                r.setPreview(Surface(st))
                // 只开预览，录制等手动开始
                rec = r; prepared = true
                App.log("MainActivity", "tryPrepare: setPreview ok")        // preview-only，无直播
                // 分片文件按局号由 RingBuffer 决定
                RingBuffer.init(this@MainActivity)
                // The recorder asks RingBuffer for the output file of each game number.
                r.setSliceFileFor { gameNo -> RingBuffer.fileFor(this@MainActivity, gameNo) }
                App.log("MainActivity", "tryPrepare: preview only, waiting manual record")
            } catch (e: Throwable) { App.logError("MainActivity", e); App.log("MainActivity", "tryPrepare FAILED: " + e.message); ui.post { toast("录制启动失败：" + e.message) }
                // A recorder that was not kept is released, so a retry does not hold a second one.
                if (rec !== r) runCatching { r.release() } }
        }
        renderStatus()
    }

    private fun toggleRecord() {
        // 未准备好先尝试准备
        if (rec == null) { tryPrepare(); if (rec == null) { toast("相机还没准备好"); return } }
        if (recording) {
            RingBuffer.clearLoaded(this, true)    // 手动停止：之后不再自动入局
            // stopRecording failures are logged, and the UI still returns to preview.
            runCatching { rec?.stopRecording() }.onFailure { App.logError("MainActivity", it) }
            recording = false
            toast("已停止 · 回到预览")
            renderStatus()
            return
        }
        // 无比赛：直接开录直播，画面不按局归档
        ensureStreamAssigned()
        // A failed start returns before recording is set, so the button stays in its idle state.
        try { rec?.startRecording(RingBuffer.tempDir(this)); App.log("MainActivity", "manual record: startRecording issued") } catch (e: Throwable) { App.logError("MainActivity", e); toast("启动直播失败：" + e.message); return }
        // Without a linked match nothing is loaded into RingBuffer; recording goes straight to
        // temporary storage.
        if (!Settings.ready()) {
            toast("未连接比赛 · 直接直播（画面不按局归档）")
            recording = true
            renderStatus()
            return
        }
        // currentGameNo comes from the last snapshot and is 1 before the first one arrives.
        val gm = matchups.firstOrNull { it.matchNo == currentGameNo }
        // 优先用赛程中的对阵信息，赛程没命中回退用取数快照
        val meta = gm?.let { RingBuffer.MatchMeta(it.matchupId, snap?.tournamentId ?: "", it.teamAName, it.teamBName, it.teamAPlayers, it.teamBPlayers, it.scoreA, it.scoreB, it.winner) }
            ?: snap?.let { metaOf(it) }
        // meta can be null when neither the schedule nor a snapshot is available.
        RingBuffer.setLoaded(this, Settings.matchCode, Settings.court, currentGameNo,
            meta)
        recording = true
        toast("开始直播 · 已接上开赛前缓存")
        renderStatus()
    }

    private fun confirmFreeMode() {
        // 未关联比赛：只提示去设置页
        if (Settings.matchCode.isBlank()) {
            AlertDialog.Builder(this).setTitle("已是自由录")
                .setMessage("当前没有关联比赛。要恢复比赛联动，请到设置页重新填比赛号并载入。")
                .setPositiveButton("去设置页") { _, _ -> startActivity(Intent(this, SettingsActivity::class.java)) }
                .setNegativeButton("取消", null).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("切换到「无比赛 · 自由录」？")
            .setMessage("将清空当前比赛关联（${Settings.matchCode}），直播照常推流：\n" +
                "· 不再烧录比分、不按局归档\n" +
                "· 回放/云端录制一切照常，但不带比赛名\n\n恢复联动：设置页重新填比赛号。")
            .setPositiveButton("切换自由录") { _, _ ->
                Settings.clearMatch(this)
                // 录制中切换：结束当前局并清除烧录比分
                if (recording) RingBuffer.clearLoaded(this, true)
                // Clears the burned score even when not recording, so the preview overlay drops it
                // too.
                runCatching { rec?.clearScore() }
                App.log("MainActivity", "free mode: 已清空比赛关联（" +
                    (if (recording) "录制中切换" else "未录制") + "）")
                renderStatus()
                toast("已切换自由录 · 不再关联比赛")
            }
            .setNegativeButton("取消", null).show()
    }

    private fun confirmExit() {
        val msg = if (recording) "正在录制，退出前会先停止并保存录像。确定退出吗？" else "确定要退出吗？"
        AlertDialog.Builder(this).setTitle("退出应用？").setMessage(msg)
            .setNegativeButton("取消", null)
            .setPositiveButton("退出") { _, _ ->
                cleanupForExit()
            }.show()
    }

    /**
     * 退出流程：停止轮询 → 停止录制 → 提示等待 → 3 秒后写出缓冲 → 结束进程。
     */
    private fun cleanupForExit() {
        // Set first so pollScore, both at its start and in its posted callback, stops acting.
        exiting = true
        // 停止轮询
        poll.removeCallbacks(scoreTask); poll.removeCallbacks(discoverTask); poll.removeCallbacks(matchupsTask)
        ui.removeCallbacks(scoreTask); ui.removeCallbacks(discoverTask)
        recording = false
        // recording is cleared before stopping, so a renderStatus triggered meanwhile shows the
        // idle state.
        runCatching { rec?.stopRecording() }
        // 提示等待保存录像
        toast("正在保存录像，3 秒后退出…")
        // 3 秒后写出缓冲，完成后结束进程
        ui.postDelayed({ RingBuffer.flush(this) { ui.post { killAndExit() } } }, 3000)
    }

    /** 释放相机资源并结束进程。 */
    private fun killAndExit() {
        // Release errors are ignored so the exit always proceeds; killProcess also ends the poll
        // thread and any fetch threads.
        runCatching { rec?.release() }
        rec = null; prepared = false
        finishAffinity()
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * 每 2s 拉一次当前局比分并驱动入局/封局：
     *   已入局 + 同一局 + 未终局                  → 喂比分给 RingBuffer 与烧录
     *   已入局 + 同一局 + 终局（比分到终局/比赛已结束）→ 喂最后比分，补取终分，clearLoaded
     *   已入局 + 局号变化                          → 补取上一局终分，clearLoaded
     *   未入局 + 录制中 + 比赛已开始（非 pending）    → 按赛务端局号自动入局
     *   其他                                       → 不烧录比分
     */
    private fun pollScore() {
        // 退出期间不再取数
        if (exiting) return
        // No network call without a linked match; only the status line is refreshed.
        if (!Settings.ready()) {
            ui.post {
                // 未关联比赛：只刷新状态
                if (!isFinishing && !isDestroyed) renderStatus()
            }
            return
        }
        // Settings are read once here so the background fetch uses one consistent match code,
        // court and password.
        val mc = Settings.matchCode; val court = Settings.court; val pwd = Settings.matchPwd
        Thread {
            try {
                val s = MatchApi.fetch(mc, court, pwd)   // 阻塞网络请求，在子线程执行
                ui.post {
                    // 退出或页面销毁后不再刷新
                    if (exiting || isFinishing || isDestroyed) return@post
                    if (s == null) {
                        b.txtScore.text = "—"
                    } else {
                        // RingBuffer's state before this snapshot is captured before currentGameNo
                        // and snap are overwritten.
                        val wasLoaded = RingBuffer.isLoaded()
                        val loadedGameNo = RingBuffer.currentGameNo()
                        val ended = isMatchEnded(s.status)
                        val ongoing = !ended && !s.status.trim().equals("pending", true)
                        // A matchNo of 0 or below is treated as game 1.
                        currentGameNo = s.matchNo.coerceAtLeast(1)
                        this.snap = s
                        val reached = scoreReachedEnd(s)
                        if (wasLoaded) {
                            if (s.matchNo == loadedGameNo) {
                                if (!reached && !ended) {
                                    // Normal case: the same game is still running, so the picture,
                                    // the buffer and the lastFed floor all follow the live score.
                                    rec?.setScore(s.abScore)
                                    RingBuffer.setScore(scoreAof(s), scoreBof(s))
                                    lastFedA = scoreAof(s); lastFedB = scoreBof(s)
                                    RingBuffer.updateMeta(metaOf(s))
                                } else {
                                    // 终局：喂最后一帧比分后封局
                                    rec?.setScore(s.abScore)
                                    RingBuffer.setScore(scoreAof(s), scoreBof(s))
                                    lastFedA = scoreAof(s); lastFedB = scoreBof(s)
                                    // 每局只补取一次终分
                                    if (finalBoardFetchedGame != loadedGameNo) {
                                        finalBoardFetchedGame = loadedGameNo
                                        App.log("pollScore", "game $loadedGameNo end-trigger: scoreEnd=$reached ended=$ended (${scoreAof(s)}:${scoreBof(s)})")
                                        refreshFinalScoreBoard(loadedGameNo, scoreAof(s), scoreBof(s))
                                    }
                                    // Sealed without the manual-stop flag, so the next game can
                                    // still be auto-loaded.
                                    RingBuffer.clearLoaded(this@MainActivity)
                                }
                            } else {
                                // 局号已变化：封上一局
                                if (finalBoardFetchedGame != loadedGameNo) {
                                    finalBoardFetchedGame = loadedGameNo
                                    App.log("pollScore", "game $loadedGameNo sealed (match_no -> ${s.matchNo})")
                                    // lastFed is used as the floor because s already belongs to
                                    // the new game.
                                    refreshFinalScoreBoard(loadedGameNo, lastFedA, lastFedB)
                                }
                                RingBuffer.clearLoaded(this@MainActivity)
                            }
                        } else if (recording && ongoing && s.matchNo > RingBuffer.lastSealedGameNo() && !RingBuffer.isManualStop()) {
                            // 录制中且比赛已开始、尚未入局：按赛务端局号自动入局；手动停止后不再自动入局
                            val gm = matchups.firstOrNull { it.matchNo == s.matchNo }
                            val meta = gm?.let { RingBuffer.MatchMeta(it.matchupId, snap?.tournamentId ?: "", it.teamAName, it.teamBName, it.teamAPlayers, it.teamBPlayers, it.scoreA, it.scoreB, it.winner) }
                                ?: snap?.takeIf { it.matchNo == s.matchNo }?.let { metaOf(it) }
                            RingBuffer.setLoaded(this@MainActivity, Settings.matchCode, Settings.court, s.matchNo,
                                meta)
                            lastFedA = 0; lastFedB = 0  // 新局：清空上一局喂入的比分
                            App.log("pollScore", "auto-load game ${s.matchNo}（比赛已开始，自动入局）")
                        } else {
                            // Runs on every poll while no game is loaded, so no stale score stays
                            // on the picture.
                            rec?.clearScore()  // 未入局：不烧录比分
                        }
                        // Shown in on-screen top/bottom order, not in A/B order.
                        b.txtScore.text = "${s.score.teamTop}  ${s.score.scoreTop} : ${s.score.scoreBottom}  ${s.score.teamBottom}"
                        renderMatchInfo()   // 同时刷新比赛信息卡片
                    }
                }
            } catch (e: Exception) {
                // 取数失败：保留上一帧比分
                App.log("pollScore", "取数失败（保留上一帧比分）：${e.message}")
            }
        }.start()
    }

    // leftTeam=A → scoreTop 是 A 队分；leftTeam=B → scoreTop 是 B 队分
    private fun scoreAof(s: MatchApi.Snapshot): Int = if (s.leftTeam.equals("B", ignoreCase = true)) s.score.scoreBottom else s.score.scoreTop
    private fun scoreBof(s: MatchApi.Snapshot): Int = if (s.leftTeam.equals("B", ignoreCase = true)) s.score.scoreTop else s.score.scoreBottom

    /**
     * Matches the schedule by currentGameNo, not by s.matchNo; the two differ only when matchNo is
     * below 1.
     */
    private fun metaOf(s: MatchApi.Snapshot): RingBuffer.MatchMeta {
        // 优先从赛程取对阵信息；赛程没命中退回取数快照
        val gm = matchups.firstOrNull { it.matchNo == currentGameNo }
        if (gm != null) {
            return RingBuffer.MatchMeta(
                gm.matchupId.ifBlank { s.matchupId }, s.tournamentId,
                gm.teamAName, gm.teamBName, gm.teamAPlayers, gm.teamBPlayers, gm.scoreA, gm.scoreB, gm.winner)
        }
        // Fallback uses the snapshot's display sides; "X/Y" splits into two players and a blank
        // string gives an empty list.
        return RingBuffer.MatchMeta(s.matchupId, s.tournamentId,
            s.score.teamTop, s.score.teamBottom,
            s.score.playersTop.split("/").filter { it.isNotBlank() }, s.score.playersBottom.split("/").filter { it.isNotBlank() }, scoreAof(s), scoreBof(s))
    }

    private fun pollDiscover() {
        // The location can be null, in which case null coordinates are passed to discoverAll.
        LocationHelper.current(this, 1500) { loc ->
            // 按当前位置查找比赛，发现其他进行中的比赛时提示
            val curCode = Settings.matchCode
            Thread {
                val list = MatchApi.discoverAll(loc?.lat, loc?.lng)
                if (!list.ok) return@Thread
                val found = list.matches.firstOrNull { m ->
                    m.code != curCode && m.status == "ongoing"
                } ?: return@Thread
                ui.post { toast("发现新比赛：${found.name}（${found.code}）") }
            }.start()
        }
    }

    /** 每 10s 拉取本场地赛程并刷新比赛信息卡片。 */
    private fun pollMatchups() {
        // The cache is cleared on the main thread so the card hides right away.
        if (!Settings.ready()) { ui.post { matchups = emptyList(); renderMatchInfo() }; return }
        val mc = Settings.matchCode; val court = Settings.court
        Thread {
            val list = MatchApi.fetchMatchups(mc, court)
            ui.post {
                // Each result replaces the whole schedule cache.
                matchups = list
                renderMatchInfo()
            }
        }.start()
    }

    /**
     * 比赛信息卡片：
     *   ① 卡头："比赛号 · 第N局 / 等待第N局开始 / 比赛已结束"，有赛程时附总局数
     *   ② 当前比分与队员
     *   ③ 下一局预告
     */
    private fun renderMatchInfo() {
        // A local copy, so the null check holds for the rest of the method.
        val s = snap
        // 未关联比赛或尚无快照时隐藏卡片
        if (s == null || !Settings.ready()) {
            b.llMatchInfo.visibility = View.GONE
            return
        }
        val hasSchedule = matchups.isNotEmpty()
        b.llMatchInfo.visibility = View.VISIBLE

        // ① 卡头
        b.txtMatchTitle.setText(
            if (Settings.matchCode.isBlank()) {
                "自由录 · 无比赛关联"
            } else {
                val sb = StringBuilder(Settings.matchCode)
                if (Settings.matchTitle.isNotBlank()) sb.append(" · ").append(Settings.matchTitle)
                sb.append(" · ")
                // Example title: "<code> · <title> · 第 2 局 / 共 5 局" while game 2 is loaded from a
                // five-game schedule.
                if (RingBuffer.isLoaded()) sb.append("第 ").append(RingBuffer.currentGameNo()).append(" 局")
                else if (hasSchedule) {
                    // 赛程中仍有未完成的局则等待，否则比赛已结束
                    if (matchups.any { it.status != "done" }) sb.append("等待第 ").append(currentGameNo).append(" 局开始")
                    else sb.append("比赛已结束")
                }
                else sb.append("等待第 ").append(currentGameNo).append(" 局开始")
                if (hasSchedule) sb.append(" / 共 ").append(matchups.size).append(" 局")
                sb.toString()
            })

        // ② 当前比分与队员
        val sc = StringBuilder()
        if (s.score.teamTop.isNotBlank()) sc.append(s.score.teamTop).append("  ")
        sc.append(s.score.scoreTop).append(" : ").append(s.score.scoreBottom)
        if (s.score.teamBottom.isNotBlank()) sc.append("  ").append(s.score.teamBottom)
        b.txtMatchScore.text = sc.toString()
        b.txtMatchPlayers.text = if (s.score.playersTop.isBlank() && s.score.playersBottom.isBlank()) ""
            else "${s.score.playersTop}  vs  ${s.score.playersBottom}"

        // 预告对象：入局后取下一局（局号大于本局），未入局取即将开始的本局；都排除已完成的局
        val next = if (RingBuffer.isLoaded())
            matchups.firstOrNull { it.matchNo > currentGameNo && it.status != "done" }
        else
            matchups.firstOrNull { it.matchNo == currentGameNo && it.status != "done" }
        // ③ 预告：有赛程但没有可预告的局 = 本场已全部结束；无赛程不显示
        b.txtNextGame.text = when {
            next != null -> {
                val lbl = if (RingBuffer.isLoaded()) "下一局（第 ${next.matchNo} 局）：" else "即将上场（第 ${next.matchNo} 局）："
                // Player names are joined with "/" and fall back to the team name when the list is
                // empty.
                lbl + (next.teamAPlayers.joinToString("/").ifBlank { next.teamAName }) + "  vs  " +
                    (next.teamBPlayers.joinToString("/").ifBlank { next.teamBName })
            }
            hasSchedule -> "本场已全部结束"
            else -> ""
        }

        // 推流画面上显示下一局攻擂方
        if (hasSchedule) {
            // Stays empty when there is no next game, which clears the overlay; without a schedule
            // setNextOpponent is not called, so the overlay keeps its last text.
            var opp = ""
            if (next != null) {
                val op = next.teamBPlayers.joinToString("/").ifBlank { next.teamBName }
                opp = if (op.isBlank()) "" else "下一局 攻擂：$op"
            }
            rec?.setNextOpponent(opp)
        }
    }

    private fun renderStatus() {
        // 状态文字、录制按钮与状态点
        b.txtStatus.text = when { recording -> "保存中"; !Settings.ready() -> "未连接"; else -> "预览中" }
        b.btnRec.setBackgroundResource(if (recording) R.drawable.btn_rec_stop_bg else R.drawable.btn_rec_bg)
        b.dot.setBackgroundResource(
            if (recording) R.drawable.dot_rec else if (Settings.ready()) R.drawable.dot_ok else R.drawable.dot_gray
        )
    }
    // 检查更新（逻辑在 UpdateHelper）
    private fun checkUpdate() = UpdateHelper.checkAndPrompt(this)

    private fun doUpdate(info: UpdateChecker.UpdateInfo) {
        // 没有安装权限时先引导开启，否则下载并安装
        if (!UpdateChecker.canInstall(this)) {
            UpdateChecker.openInstallSetting(this)
            toast("请先允许「安装未知应用」，再点一次更新"); return
        }
        val pd = AlertDialog.Builder(this).setTitle("正在下载更新").setMessage("0%").setCancelable(false).show()
        // The progress callback updates the percentage; the completion gets a null file and an
        // error message on failure.
        UpdateChecker.download(this, info, { p -> pd.setMessage("$p%") }) { f, err ->
            pd.dismiss()
            if (f == null) toast("下载失败：${err ?: "未知错误"}")
            else UpdateChecker.install(this, f)
        }
    }

    /**
     * Public so callers holding this activity can show messages too.
     */
    fun toast(s: String) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show() }

    private companion object {
        /**
         * Must match the check in onRequestPermissionsResult.
         */
        const val REQ_PERM = 1001
        // 预览画面基准旋转角度
        const val BASE_PREVIEW_ROTATION = 270
    }
}
