/*
 * Draws the overlay that SliceRecorder's GL path puts over every preview and encoded frame: the
 * scoreboard (team names, players, scores and a serve marker per side) while burning is enabled
 * and a score is set, and the next-opponent line whenever its text is not blank. Setters may come
 * from any thread; each real change bumps version, so the GL thread redraws and uploads the bitmap
 * only after a change.
 */
package com.zalsanix.rec

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import java.util.concurrent.atomic.AtomicInteger

/** 比分烧录：把记分牌与下一局预告画进透明位图，由 GL 叠加到每一帧。 */
class ScoreBurner {

    /** 记分牌的一帧数据：上/下两行（按场地方位或 A/B 队，由调用方决定）。 */
    data class ScoreData(
        val teamTop: String = "",
        val playersTop: String = "",
        val scoreTop: Int = 0,
        val teamBottom: String = "",
        val playersBottom: String = "",
        val scoreBottom: Int = 0,
        val serveTop: Boolean = false,
        val serveBottom: Boolean = false,
    )

    @Volatile private var enabled = true
    @Volatile private var score: ScoreData? = null
    @Volatile private var nextOpponent = ""
    private val ver = AtomicInteger(0)

    /** Changes with every setter call; the GL side compares it with the version it last drew. */
    val version: Int get() = ver.get()

    // Unchanged values keep the version, so the 2 s score polls redraw nothing.
    fun setEnabled(on: Boolean) { if (enabled != on) { enabled = on; ver.incrementAndGet() } }
    fun setScore(s: ScoreData) { if (score != s) { score = s; ver.incrementAndGet() } }
    fun clearScore() { if (score != null) { score = null; ver.incrementAndGet() } }
    fun setNextOpponent(text: String) { if (nextOpponent != text) { nextOpponent = text; ver.incrementAndGet() } }

    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xB0000000.toInt() }
    private val box = Paint(Paint.ANTI_ALIAS_FLAG)
    private val serve = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFD600.toInt() }
    private val name = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; typeface = Typeface.DEFAULT_BOLD }
    private val players = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD0D0D0.toInt() }
    private val num = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }

    /**
     * Clears bmp to transparent and draws the overlay into it, laid out for the bitmap's size (the
     * same look at 1920x1080 and 1080x1920). Returns false when nothing was drawn.
     */
    @Synchronized
    fun draw(bmp: Bitmap): Boolean {
        bmp.eraseColor(Color.TRANSPARENT)
        val s = if (enabled) score else null
        val next = nextOpponent.trim()
        if (s == null && next.isEmpty()) return false
        val c = Canvas(bmp)
        // All sizes scale with the short side: 1.0 at 1080 px.
        val u = minOf(bmp.width, bmp.height) / 1080f
        val m = 24 * u
        var y = m
        if (s != null) {
            val rowH = 64 * u
            val maxText = bmp.width * 0.3f
            name.textSize = 34 * u; players.textSize = 26 * u; num.textSize = 42 * u
            val rows = listOf(
                Triple(s.teamTop, s.playersTop, s.scoreTop) to s.serveTop,
                Triple(s.teamBottom, s.playersBottom, s.scoreBottom) to s.serveBottom)
            // Long names are cut with an ellipsis so the board never grows past the picture.
            val texts = rows.map { (r, _) ->
                TextUtils.ellipsize(r.first, name, maxText, TextUtils.TruncateAt.END).toString() to
                    TextUtils.ellipsize(r.second, players, maxText, TextUtils.TruncateAt.END).toString()
            }
            // Players start in one column after the longer team name.
            val nameW = texts.maxOf { name.measureText(it.first) }
            val playersW = texts.maxOf { players.measureText(it.second) }
            val textW = nameW + (if (playersW > 0) 16 * u + playersW else 0f)
            val markW = 32 * u; val scoreW = 88 * u
            val boardW = (markW + textW + 24 * u + scoreW).coerceAtMost(bmp.width - 2 * m)
            c.drawRoundRect(RectF(m, y, m + boardW, y + 2 * rowH), 10 * u, 10 * u, bg)
            rows.forEachIndexed { i, (r, serving) ->
                val top = y + i * rowH
                val base = top + rowH / 2 + name.textSize / 3
                if (serving) c.drawCircle(m + markW / 2 + 4 * u, top + rowH / 2, 9 * u, serve)
                val (n, p) = texts[i]
                c.drawText(n, m + markW, base, name)
                if (p.isNotEmpty()) c.drawText(p, m + markW + nameW + 16 * u, base, players)
                // Score boxes: blue for the top row, red for the bottom row.
                box.color = if (i == 0) 0xFF1565C0.toInt() else 0xFFC62828.toInt()
                val bx = m + boardW - scoreW
                c.drawRect(bx, top + 4 * u, m + boardW - 4 * u, top + rowH - 4 * u, box)
                c.drawText(r.third.toString(), bx + (scoreW - 4 * u) / 2, top + rowH / 2 + num.textSize / 3, num)
            }
            y += 2 * rowH + 12 * u
        }
        if (next.isNotEmpty()) {
            players.textSize = 28 * u
            val t = TextUtils.ellipsize(next, players, bmp.width - 4 * m, TextUtils.TruncateAt.END).toString()
            c.drawRoundRect(RectF(m, y, m + players.measureText(t) + 32 * u, y + 48 * u), 10 * u, 10 * u, bg)
            c.drawText(t, m + 16 * u, y + 24 * u + players.textSize / 3, players)
        }
        return true
    }
}
