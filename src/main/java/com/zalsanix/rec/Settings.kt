/*
 * Holds match, device and streaming settings as mutable fields of one singleton, backed by a
 * private SharedPreferences file. Until load runs, the fields hold their declared defaults. save
 * writes every field in one commit. Recording parameters are rebuilt from res720 and videoFps on
 * each read of SEMI. All push checks reduce to whether cssPushUrl is non-blank, and load replaces
 * a blank stored URL with the default, so after load they report true.
 */
package com.zalsanix.rec

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

object Settings {
    val FIXED: RecParams = RecParams()
    const val MODE_MAIN = "main"

    /** 抖音 CSS 默认推流地址（cssPushUrl 为空时使用）。 */
    const val DEFAULT_CSS_PUSH_URL =
        "rtmp://push.live.example/live/STREAM_NAME?txSecret=YOUR_TX_SECRET&txTime=YOUR_TX_TIME"

    private const val SP = "live_rec_v1"
    private const val K_CODE = "match_code"
    private const val K_TITLE = "match_title"
    private const val K_COURT = "court"
    private const val K_PWD = "match_pwd"
    private const val K_CHANNEL = "live_channel"   // CSS 推流频道(1-6)
    private const val K_DEV = "device_name"        // 设备名(录播文件夹第二段)
    private const val K_DEVID = "device_id_v110"   // 设备ID(录播文件夹第一段,默认取自设备)
    private const val K_COS_ON = "cos_off_v29"         // 直播COS美化开关
    private const val K_BURN_ON = "burn_score_on_v17"   // 推流烧录比分(默认开)
    private const val K_PUSH_URL = "css_push_url_v1"    // 抖音 CSS RTMP 推流地址（用户可改）
    private const val K_STREAM = "css_stream_v15"       // 抖音 RTMP 流名
    private const val K_LANDSCAPE = "landscape_v14"     // 抖音横屏（false=竖屏）
    private const val K_RES = "diag_res_v111"           // 分辨率 0=1080P 1=720P
    private const val K_FPS = "diag_fps_v111"   // 帧率（20 / 30）
    private const val K_SEMI = "semi_live_v121" // 未使用

    const val CHANNEL_MIN = 1
    const val CHANNEL_MAX = 6
    /**
     * Forces a channel into 1..6, for example 0 becomes 1 and 9 becomes 6.
     */
    fun clampChannel(v: Int) = v.coerceIn(CHANNEL_MIN, CHANNEL_MAX)

    /** 读取直播 COS 设置时的默认值 */
    val LIVE_COS_DEFAULT = false

    // 按当前分辨率与帧率生成录制参数
    val SEMI: RecParams get() {
        // The getter runs on every access, so changes to res720 or videoFps apply at once. For
        // example, res720 true with fps 20 gives 1280x720 at 20 fps, a bitrate of 1500000 and
        // 2-second slices.
        val is720 = res720
        return RecParams(
            width = if (is720) 1280 else 1920,
            height = if (is720) 720 else 1080,
            fps = videoFps,
            bitrate = if (is720) 1_500_000 else 3_000_000,
            sliceSec = 2,
            semiLive = true
        )
    }

    private fun sp(c: Context) = c.getSharedPreferences(SP, Context.MODE_PRIVATE)

    var matchCode = ""
    var matchTitle = ""
    var court = 0
    var matchPwd = ""
    var channel = 1
    var deviceName = ""   // 录播文件夹第二段
    var deviceId = ""     // 录播文件夹第一段
    var cosOn = true
    var burnScore = true   // 直播推流烧录比分(默认开)

    // ===== 抖音 CSS 推流 =====
    var cssPushUrl = ""       // 完整 RTMP 推流地址
    var streamName = ""       // 抖音 RTMP 流名
    val semiLive = true       // 固定 true
    var landscape = false     // 抖音横屏（false=竖屏）
    var res720 = false        // 720P（false=1080P）
    var videoFps = 30         // 帧率（30 / 20）
    fun recParams(): RecParams = SEMI
    /** 录播文件夹名：设备ID_设备名（设备名中的非法字符替换为 _）。 */
    fun deviceDirForLive(): String {
        // Each path separator, reserved character or whitespace becomes an underscore, and edge
        // underscores are trimmed. For example "My Cam/1" becomes "My_Cam_1", while "/:" ends up
        // empty and falls back to "phone".
        val dev = deviceName.ifBlank { "phone" }.replace(Regex("[\\\\/:*?\"<>|\\s]"), "_").trim('_').ifBlank { "phone" }
        val id = deviceId.ifBlank { "dev00000" }
        // Joins the ID and the cleaned name with an underscore, for example "abcd1234_My_Cam_1".
        return "${id}_${dev}"
    }

    fun load(c: Context) {
        val p = sp(c)
        matchCode = p.getString(K_CODE, "") ?: ""; matchTitle = p.getString(K_TITLE, "") ?: ""
        court = p.getInt(K_COURT, 0); matchPwd = p.getString(K_PWD, "") ?: ""
        // 从未保存过频道则沿用球场号作初值。
        val ch = p.getInt(K_CHANNEL, 0)
        // A stored channel of 0 means none was saved, so court seeds it. Court 0 clamps to 1.
        channel = clampChannel(if (ch > 0) ch else court)
        deviceName = (p.getString(K_DEV, "") ?: "").ifBlank { (Build.MODEL ?: "").ifBlank { "phone" } }
        // A generated ID stays only in memory until save is called.
        deviceId = (p.getString(K_DEVID, "") ?: "").ifBlank { genDeviceId(c) }   // 首次生成8位ID
        cosOn = p.getBoolean(K_COS_ON, LIVE_COS_DEFAULT); burnScore = p.getBoolean(K_BURN_ON, true)
        // 推流地址：空值回退到内置默认；其他地址尊重原值（去空格）。
        cssPushUrl = (p.getString(K_PUSH_URL, "") ?: "").trim().ifBlank { DEFAULT_CSS_PUSH_URL }
        streamName = (p.getString(K_STREAM, "") ?: "").trim()
        landscape = p.getBoolean(K_LANDSCAPE, false)
        res720 = p.getInt(K_RES, 0) == 1  // 1=720P，其余按 1080P
        // Any stored rate other than 20 becomes 30, matching the values save writes.
        videoFps = if (p.getInt(K_FPS, 30) == 20) 20 else 30  // 仅 20 或 30，其余回退 30
    }

    private fun genDeviceId(ctx: Context): String {
        return try {
            val androidId = android.provider.Settings.Secure.getString(ctx.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""
            // Keeps the first 8 characters of ANDROID_ID. A null or blank value, or any exception,
            // yields "dev00000".
            androidId.take(8).ifBlank { "dev00000" }
        } catch (_: Throwable) { "dev00000" }
    }

    /**
     * Writes the same normalized forms that load reads back: a clamped channel, resolution as 0 or
     * 1, and fps as 20 or 30. commit blocks the calling thread until the write finishes.
     */
    fun save(c: Context) {
        // commit() 同步写盘
        sp(c).edit()
            .putString(K_CODE, matchCode).putString(K_TITLE, matchTitle)
            .putInt(K_COURT, court).putString(K_PWD, matchPwd).putInt(K_CHANNEL, clampChannel(channel))
            .putString(K_DEV, deviceName).putString(K_DEVID, deviceId)
            .putBoolean(K_COS_ON, cosOn)
            .putBoolean(K_BURN_ON, burnScore)
            .putString(K_PUSH_URL, cssPushUrl)
            .putString(K_STREAM, streamName)
            .putBoolean(K_LANDSCAPE, landscape)
            .putInt(K_RES, if (res720) 1 else 0).putInt(K_FPS, if (videoFps == 20) 20 else 30)
            .commit()
    }

    /**
     * True only when code and password are non-blank and court is positive. The title is not
     * checked.
     */
    fun ready() = matchCode.isNotBlank() && court > 0 && matchPwd.isNotBlank()
    fun clearMatch(c: Context) {
        matchCode = ""; matchTitle = ""; matchPwd = ""
        // Persists right away. Court, channel and device fields are kept.
        save(c)
        App.log("Settings", "clearMatch: 已清空比赛关联（自由录）")
    }

    /** 是否具备广播条件：仅需配置 cssPushUrl。 */
    fun canBroadcast(c: Context) = douyinPushEffective(c)

    /**
     * Ignores the context and returns a fresh RecParams built from SEMI.
     */
    fun params(c: Context) = recParams()   // 即 SEMI
    fun mode(c: Context) = MODE_MAIN

    // ===== 抖音 CSS 推流 =====
    /** 抖音横屏: 竖屏 true, 横屏 false. */
    fun douyinPortrait(c: Context) = !landscape
    /** 抖音 CSS 推流总开关：cssPushUrl 配置即生效。 */
    fun douyinPushOn(c: Context): Boolean = cssPushUrl.isNotBlank()
    /** 抖音推流是否生效：cssPushUrl 是否已配置。 */
    fun douyinPushEffective(c: Context): Boolean = cssPushUrl.isNotBlank()
    /**
     * Returns the same string as douyinRtmpUrl.
     */
    fun douyinPushUrl(c: Context): String = cssPushUrl
    /** RTMP 推流地址，即 cssPushUrl。 */
    fun douyinRtmpUrl(c: Context): String = cssPushUrl

    // 以下接口固定返回空串。
    fun streamHostFast(@Suppress("UNUSED_PARAMETER") c: Context): String = ""
    fun resolveStreamHost(@Suppress("UNUSED_PARAMETER") c: Context): String = ""
    fun streamNo(@Suppress("UNUSED_PARAMETER") c: Context): String = ""
    fun recvUrl(@Suppress("UNUSED_PARAMETER") c: Context): String = ""

    // ===== 录制参数 =====
    /** 支持的分辨率选项（固定仅 1080P）。 */
    fun supportedResOptions(@Suppress("UNUSED_PARAMETER") c: Context): List<String> = listOf("1080P")
    /** 推流RTMP端口。 */
    fun streamRtmpPort(@Suppress("UNUSED_PARAMETER") c: Context): Int = 1935
}
