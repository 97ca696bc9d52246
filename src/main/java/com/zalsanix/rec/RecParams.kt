/*
 * Holds recording settings; the defaults give 1920x1080 at 30 fps, bitrate 3,000,000, audio on,
 * 2-second segments and a 100 MB slice cap.
 */
package com.zalsanix.rec

data class RecParams(
    val width: Int = 1920,
    val height: Int = 1080,
    val fps: Int = 30,
    val bitrate: Int = 3_000_000,
    val withAudio: Boolean = true,
    /** 分段时长（秒）。 */
    val sliceSec: Int = 2,
    /** 分片上限（MB）。 */
    val sliceMb: Int = 100,
    /** 旋转补偿（度），默认 0。 */
    val rotationOffset: Int = 0,
    /** 半直播模式。 */
    val semiLive: Boolean = false,
)
