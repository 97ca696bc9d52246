/*
 * Lays out game folders through Storage.gameDir and drives VideoListActivity: the listing and its
 * totals, selection and deletion after a confirm dialog, and playing a game's slices one after
 * another. The VideoView is found by walking the dialog's view tree.
 */
package com.zalsanix.rec

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class VideoListActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /** A game laid out the way RingBuffer records it, its slices modified at [mtime]. */
    private fun game(game: Int, slices: Int, mtime: Long): File {
        // Every slice is 512 bytes, so sizes in the labels follow from the slice count.
        val cam = Storage.gameDir(ctx, "20261201", "8812", 1, game, "cam0").apply { mkdirs() }
        (1..slices).forEach { File(cam, "seg_%04d.mp4".format(it)).apply { writeBytes(ByteArray(512)); setLastModified(mtime) } }
        return cam
    }

    private fun open() = Robolectric.buildActivity(VideoListActivity::class.java).setup().get()
    private fun VideoListActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun listsGameRecordingsNewestFirstAndShowsEmptyView() {
        val empty = open()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.empty).visibility)
        Settings.deviceName = "Redmi Note 12"   // underscores in the folder's device part
        // Game 2 has the later modified time and is listed first. 3 + 2 slices of 512 bytes make
        // 2560 bytes, shown as 2.5 KB.
        game(1, 3, 1_000_000_000_000L); game(2, 2, 1_700_000_000_000L)
        // A slice in the ring folder must count neither as a game nor toward the total size.
        File(Storage.tempDir(ctx).apply { mkdirs() }, "seg_0001.mp4").writeText("ring")   // not a game
        val a = open()
        val list = a.findViewById<ListView>(R.id.list)
        assertEquals(2, list.adapter.count)
        assertEquals(View.GONE, a.findViewById<View>(R.id.empty).visibility)
        assertEquals("共 2 局 · 2.5 KB（只列正式比赛录像）", a.text(R.id.txtStat))
        val row = list.adapter.getView(0, null, list)
        // endsWith skips the device part at the start of the name.
        assertTrue(row.findViewById<TextView>(R.id.tvName).text.endsWith("8812 · 1 号场 · 第 2 局"))
        // Game 2 has 2 slices of 512 bytes, so 1024 bytes shows as 1.0 KB.
        assertEquals("2 片 · 1.0 KB · 约 0:04", row.findViewById<TextView>(R.id.tvMeta).text.toString())
    }

    @Test fun selectAllTogglesAndDeleteRemovesTheCheckedGameAfterConfirm() {
        // g1 is game 1's camera folder; deletion is checked on its parent, the game folder.
        val g1 = game(1, 1, 1_000_000_000_000L); game(2, 1, 1_700_000_000_000L)
        val a = open()
        val all = a.findViewById<Button>(R.id.btnAll)
        all.performClick()
        // The first click selects both games and turns the button into deselect-all.
        assertEquals("已选 2 个", a.text(R.id.txtSel)); assertEquals("取消全选", all.text.toString())
        all.performClick()
        assertEquals("已选 0 个", a.text(R.id.txtSel)); assertFalse(a.findViewById<Button>(R.id.btnDel).isEnabled)
        val list = a.findViewById<ListView>(R.id.list)
        // Row 1 is the older game because rows are sorted newest first.
        list.adapter.getView(1, null, list).findViewById<CheckBox>(R.id.cbSel).performClick()   // older game: game 1
        a.findViewById<Button>(R.id.btnDel).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dialog passes the confirm click on through the looper; idling runs it before the
        // checks.
        ShadowLooper.idleMainLooper()
        assertFalse(g1.parentFile!!.exists())
        // The list is rebuilt after the delete and leaves only game 2, with nothing selected.
        assertEquals(1, list.adapter.count)
        assertEquals("已选 0 个", a.text(R.id.txtSel))
    }

    @Test fun playWalksTheSlicesInOrderThenCloses() {
        val cam = game(1, 2, 1_000_000_000_000L)
        val a = open()
        val list = a.findViewById<ListView>(R.id.list)
        // Clicking the single row opens the player dialog on its first slice.
        shadowOf(list).performItemClick(0)
        val dlg = ShadowDialog.getLatestDialog()
        val vv = findVideo(dlg.window!!.decorView)!!
        assertEquals(File(cam, "seg_0001.mp4").absolutePath, shadowOf(vv).videoPath)
        // Reporting completion moves playback to the next slice in number order.
        shadowOf(vv).onCompletionListener.onCompletion(null)
        assertEquals(File(cam, "seg_0002.mp4").absolutePath, shadowOf(vv).videoPath)
        shadowOf(vv).onErrorListener.onError(null, 1, 0)   // a broken slice is skipped too
        // With no slice after the second, moving on closes the dialog.
        assertFalse(dlg.isShowing)
    }

    /**
     * Depth-first search that returns the first VideoView found in the tree, or null if there is
     * none.
     */
    private fun findVideo(v: View): VideoView? = v as? VideoView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findVideo(g.getChildAt(it)) } }
}
