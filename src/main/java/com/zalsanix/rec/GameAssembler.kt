/*
 * Joins a game's 2-second mp4 slices into one video with MediaExtractor and MediaMuxer: the
 * tracks of the first slice are copied, and each following slice's samples are shifted to start
 * right after the previous one ended. A game being assembled is marked by a pending file in its
 * folder until its upload clears it, so CosBackup.resume can finish it after a restart.
 */
package com.zalsanix.rec

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import org.json.JSONObject

object GameAssembler {
    private const val TAG = "GameAssembler"

    fun outFile(dir: File, game: Int): File = File(dir, String.format(Locale.US, "game_%02d.mp4", game))

    fun pendingFile(dir: File): File = File(dir, ".pending")

    fun clearPending(dir: File) { pendingFile(dir).delete() }

    /** 局目录（含机位子目录）的全部切片按片序拼成 outFile；失败返回 null，pending 标记保留。 */
    fun assemble(dir: File, game: Int): File? {
        runCatching { pendingFile(dir).createNewFile() }
        val segs = (listOf(dir) + (dir.listFiles()?.filter { it.isDirectory } ?: emptyList()))
            .flatMap { Storage.videos(it).sortedBy { f -> f.name } }
        if (segs.isEmpty()) { App.log(TAG, "game $game: no slices in ${dir.name}"); return null }
        return assembleInto(segs, outFile(dir, game))
    }

    /** 把 segs 顺序拼进 out；任何一步失败删掉 out 并返回 null。 */
    fun assembleInto(segs: List<File>, out: File): File? {
        if (segs.isEmpty()) return null
        out.parentFile?.mkdirs()
        var muxer: MediaMuxer? = null
        return try {
            val mx = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }
            // mime prefix ("video" / "audio") → muxer track, taken from the first slice
            val tracks = HashMap<String, Int>()
            MediaExtractor().apply { setDataSource(segs.first().absolutePath) }.let { ex ->
                for (i in 0 until ex.trackCount) {
                    val f = ex.getTrackFormat(i)
                    val kind = kindOf(f)
                    if (kind != null && kind !in tracks) tracks[kind] = mx.addTrack(f)
                }
                ex.release()
            }
            if (tracks.isEmpty()) throw IllegalStateException("no tracks in ${segs.first().name}")
            mx.start()
            val buf = ByteBuffer.allocate(4 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            var offsetUs = 0L
            for (seg in segs) {
                val ex = MediaExtractor()
                try {
                    ex.setDataSource(seg.absolutePath)
                    var firstUs = -1L; var endUs = offsetUs; var lastGap = 0L; var lastPts = -1L
                    for (i in 0 until ex.trackCount) if (kindOf(ex.getTrackFormat(i)) in tracks) ex.selectTrack(i)
                    while (true) {
                        val n = ex.readSampleData(buf, 0)
                        if (n < 0) break
                        val kind = kindOf(ex.getTrackFormat(ex.sampleTrackIndex))
                        val pts = ex.sampleTime
                        if (firstUs < 0) firstUs = pts
                        val outUs = offsetUs + (pts - firstUs).coerceAtLeast(0L)
                        if (lastPts >= 0 && pts > lastPts) lastGap = pts - lastPts
                        lastPts = pts
                        endUs = maxOf(endUs, outUs)
                        info.set(0, n, outUs, if (ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                        mx.writeSampleData(tracks.getValue(kind!!), buf, info)
                        ex.advance()
                    }
                    // The next slice starts one sample gap after this one's last sample.
                    offsetUs = endUs + lastGap.coerceAtLeast(1L)
                } finally { ex.release() }
            }
            mx.stop(); mx.release(); muxer = null
            App.log(TAG, "assembled ${segs.size} slice(s) -> ${out.name} (${out.length() / 1024}KB)")
            out
        } catch (e: Throwable) {
            App.log(TAG, "assemble failed ${out.name}: ${e.message}")
            runCatching { muxer?.release() }
            out.delete()
            null
        }
    }

    /** 局目录的 session.json；没有或读不出时为空对象。 */
    fun readMeta(dir: File): JSONObject =
        runCatching { JSONObject(File(dir, "session.json").readText(Charsets.UTF_8)) }.getOrDefault(JSONObject())

    private fun kindOf(f: MediaFormat): String? =
        f.getString(MediaFormat.KEY_MIME)?.substringBefore('/')?.takeIf { it == "video" || it == "audio" }
}
