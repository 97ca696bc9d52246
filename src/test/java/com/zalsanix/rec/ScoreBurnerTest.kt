/*
 * ScoreBurner's overlay drawn with real graphics: pixels for a set score, nothing once the score is
 * cleared or burning is off.
 */
package com.zalsanix.rec

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScoreBurnerTest {
    private val bmp = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888)
    private fun painted(): Int { val px = IntArray(bmp.width * bmp.height); bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height); return px.count { it ushr 24 != 0 } }

    @Test fun drawsTheBoardOnlyWhileEnabledWithAScore() {
        val b = ScoreBurner()
        b.setScore(ScoreBurner.ScoreData("红队", "张三/李四", 15, "蓝队", "王五", 12, serveTop = true))
        assertTrue(b.draw(bmp)); assertTrue(painted() > 1000)
        b.clearScore()
        assertFalse(b.draw(bmp)); assertEquals(0, painted())
        b.setScore(ScoreBurner.ScoreData(teamTop = "A", scoreTop = 1))
        b.setEnabled(false)
        assertFalse(b.draw(bmp)); assertEquals(0, painted())
        b.setNextOpponent("下一局 攻擂：赵六")   // the next-opponent line is not part of the board
        assertTrue(b.draw(bmp)); assertTrue(painted() > 0)
    }
}
