/*
 * Checks Retention's cleanup by giving slice files set modified times. pruneSession should delete
 * expired slices but keep each folder's newest one. sweep should remove folders of other days,
 * prune today's folder and the active ring folder, and leave folders named like match sessions
 * alone.
 */
package com.zalsanix.rec

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RetentionTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * One minute beyond the retention window, so a time at old or old + 1 still counts as expired,
     * while the current time does not.
     */
    private val old = System.currentTimeMillis() - Retention.RETENTION_MS - 60_000

    private fun seg(dir: File, n: Int, mtime: Long) =
        File(dir.apply { mkdirs() }, "seg_%04d.mp4".format(n)).apply { writeText("x"); setLastModified(mtime) }

    @Test fun pruneKeepsNewestAndRecentSlices() {
        val d = tmp.newFolder("s")
        // a and b are both expired and c is fresh, so c is the newest and the only one expected to
        // stay.
        val a = seg(d, 1, old - 1000); val b = seg(d, 2, old); val c = seg(d, 3, System.currentTimeMillis())
        Retention.pruneSession(d)
        assertFalse(a.exists()); assertFalse(b.exists()); assertTrue(c.exists())
        // A lone old slice is the newest one and stays.
        val e = tmp.newFolder("e"); val only = seg(e, 1, old)
        Retention.pruneSession(e)
        assertTrue(only.exists())
    }

    @Test fun sweepDeletesOtherDaysPrunesTodayAndSkipsMatchSessions() {
        val root = tmp.newFolder("root")
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val oldDay = File(root, "20200101/loose").apply { mkdirs() }
        // A match-named folder on an old day with one expired slice; its single file must survive
        // the sweep.
        val match = File(root, "20200101/dev_x_8812_1_2"); seg(match, 1, old)
        val todayDir = File(root, "$today/loose"); val o1 = seg(todayDir, 1, old); val o2 = seg(todayDir, 2, old + 1)
        // The active ring folder is passed separately to sweep and is pruned like today's folder:
        // t2 is newer and stays, t1 goes.
        val active = tmp.newFolder("_temp"); val t1 = seg(active, 1, old); val t2 = seg(active, 2, old + 1)
        Retention.sweep(root, active)
        assertFalse(oldDay.exists())
        assertEquals(1, match.listFiles()!!.size)
        assertFalse(o1.exists()); assertTrue(o2.exists())
        assertFalse(t1.exists()); assertTrue(t2.exists())
    }
}
