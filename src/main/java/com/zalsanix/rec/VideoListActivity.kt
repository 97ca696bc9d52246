/*
 * Lists the local match recordings, one row per layer directory, and lets the user multi-select
 * and recursively delete them or preview one by playing its slices in order. load scans the
 * sessions from Storage, builds an Item with prebuilt title and meta strings for each, sorts
 * newest first and refreshes the list, empty view and counters. It runs again after every delete.
 * The selected set holds layer paths and is shared by the adapter checkboxes, select-all,
 * renderSel and doDelete. load clears it, so no stale path survives a reload.
 */
package com.zalsanix.rec

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.zalsanix.rec.databinding.ActivityVideoListBinding

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 【我的录像】只列出**正式比赛录像**（目录名带 "_" 的层目录），多选删除、点开预览。
 *
 * 这里**只做本地预览 + 本地删除**。删除 = 递归删掉该层目录。
 */
class VideoListActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any listener or load runs, and every other method reads it.
     */
    private lateinit var b: ActivityVideoListBinding
    private val items = ArrayList<Item>()
    /**
     * Keyed by the layer's absolute path rather than the row index, so checks compare against
     * Item.layer.absolutePath. Duplicate adds are ignored.
     */
    private val selected = LinkedHashSet<String>()   // 选中的层目录路径
    /**
     * This inner class reads items and selected directly, so it must be notified after either one
     * changes.
     */
    private val adapter = Adapter()

    /**
     * Each row carries its strings already formatted, so getView does no file work.
     */
    class Item(
        val layer: File,          // 层目录（名中带 "_"）
        val camDir: File,         // 该层下的会话目录
        val title: String,        // 人类可读标题
        val meta: String,         // 副标题：片数 · 大小 · 估算时长
        val slices: List<File>    // 该会话下所有切片
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityVideoListBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.btnBack.setOnClickListener { finish() }
        b.btnAll.setOnClickListener { toggleSelectAll() }
        b.btnDel.setOnClickListener { confirmDelete() }
        // The click position indexes items directly, and getOrNull ignores any position outside
        // the list.
        b.list.setOnItemClickListener { _, _, i, _ ->
            val item = items.getOrNull(i) ?: return@setOnItemClickListener
            play(item)
        }
        // 加载失败时记日志并提示，页面不崩
        try {
            load()
        } catch (t: Throwable) {
            App.logError("VideoList", t)
            toast("读取录像列表失败：${t.message ?: "未知错误"}")
            b.txtStat.text = "读取失败：${t.message ?: "未知错误"}"
        }
    }

    // ============== 本地扫描 ==============

    private fun load() {
        // Clearing the selection here is also what drops the paths of rows removed by doDelete.
        items.clear(); selected.clear()
        val root = Storage.root(this)
        // 每个会话的上级目录即层目录，只收名中带 "_" 的
        for (cam in Storage.sessions(this)) {
            val layerDir = cam.parentFile ?: continue
            // A plain string-prefix test that keeps only layers under the storage root.
            if (!layerDir.absolutePath.startsWith(root.absolutePath)) continue
            if (!layerDir.name.contains("_")) continue
            // Name order fixes the playback order. A session without slices gets no row.
            val slices = Storage.videos(cam).sortedBy { it.name }
            if (slices.isEmpty()) continue
            items.add(Item(layerDir, cam, title(layerDir, slices), meta(slices), slices))
        }
        // Rows are sorted newest first by each row's latest slice modification time.
        if (items.size > 1) items.sortByDescending { it.slices.maxOfOrNull { f -> f.lastModified() } ?: 0L }

        b.list.adapter = adapter; adapter.notifyDataSetChanged()
        b.empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        b.list.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        // Byte total over every slice of every listed row.
        val totalBytes = items.sumOf { it.slices.sumOf { f -> f.length() } }
        b.txtStat.text = "共 ${items.size} 局 · ${Storage.human(totalBytes)}（只列正式比赛录像）"
        renderSel()
    }

    // 标题：日期 + 最早切片的时间 + 目录名里解析出的比赛号、号场、局数
    private fun title(layer: File, slices: List<File>): String {
        // Example: "a_b_G_5_1" has five parts, giving code G, court 5 and game 1, and so does
        // "a_b_c_d_G_5_1", whose device part holds underscores. "G_5_1" gives the same fields.
        val n = layer.name.split("_")
        // 五段及以上：字段取末三段；否则从第 1 段起
        val isFive = n.size >= 5
        val code = if (isFive) n.getOrNull(n.size - 3) else n.getOrNull(0)
        val court = if (isFive) n.getOrNull(n.size - 2) else n.getOrNull(1)
        val game = if (isFive) n.getOrNull(n.size - 1) else n.getOrNull(2)
        // 日期：优先取上级目录名（8 位），五段时兜底用首段
        val dateref = layer.parentFile?.name?.takeIf { it.length == 8 }
            ?: (if (isFive) n.getOrNull(0) else null)
        // Of an 8-character reference, characters 5–6 and 7–8 are joined with a dash. Any other
        // length leaves the date empty.
        val date = if (dateref != null && dateref.length == 8) "${dateref.substring(4,6)}-${dateref.substring(6,8)}" else ""
        // The start time comes from the oldest modification time, not from the first name.
        val first = slices.minByOrNull { it.lastModified() }
        val time = first?.let { SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(it.lastModified())) } ?: ""
        return buildString {
            append(date)
            if (time.isNotBlank()) append(" ").append(time)
            code?.takeIf { it.isNotBlank() }?.let { append(" · ").append(it) }
            court?.takeIf { it.isNotBlank() }?.let { append(" · ").append(it).append(" 号场") }
            game?.takeIf { it.isNotBlank() }?.let { append(" · 第 ").append(it).append(" 局") }
        }
    }

    private fun meta(slices: List<File>): String {
        val totalBytes = slices.sumOf { it.length() }
        // Example: 45 slices give 99 seconds, shown as "1:39".
        val seconds = (slices.size * 2.2).toInt() // 按每片约 2.2 秒估算
        val mm = seconds / 60; val ss = seconds % 60
        return "${slices.size} 片 · ${Storage.human(totalBytes)} · 约 ${"%d:%02d".format(Locale.US, mm, ss)}"
    }

    // ============== 选择 ==============

    private fun toggleSelectAll() {
        // When everything is selected, this clears the set. Otherwise it replaces the set with
        // every row's path. With no rows both sizes are 0, so it just clears.
        if (selected.size == items.size) selected.clear() else { selected.clear(); selected.addAll(items.map { it.layer.absolutePath }) }
        (b.list.adapter as? BaseAdapter)?.notifyDataSetChanged()
        renderSel()
    }

    private fun renderSel() {
        b.txtSel.text = "已选 ${selected.size} 个"
        b.txtCount.text = "共 ${items.size} 局"
        b.btnDel.isEnabled = selected.isNotEmpty()
        // 全选按钮文字：全选了显"取消全选"，否则"全选"
        b.btnAll.text = if (selected.size == items.size && items.isNotEmpty()) "取消全选" else "全选"
    }

    // ============== 删除 ==============

    private fun confirmDelete() {
        if (selected.isEmpty()) { toast("还没选中任何录像"); return }
        AlertDialog.Builder(this)
            .setTitle("删除选中的 ${selected.size} 局录像？")
            .setMessage("只删除本 App 录的这些比赛录像（手机上的原始文件），删了就没了。\n已经传到云端（COS）的副本不受影响。")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ -> doDelete() }
            .show()
    }

    /**
     * Each path is checked again against the root, the underscore rule and a "_temp" parent before
     * deletion. Throwables are swallowed, so one failed path does not stop the rest.
     */
    private fun doDelete() {
        val root = Storage.root(this)
        var okCount = 0
        for (path in selected.toList()) {
            val f = File(path)
            if (!f.absolutePath.startsWith(root.absolutePath)) continue
            if (!f.name.contains("_")) continue
            // 跳过 _temp 下的目录
            if (f.parentFile?.name == "_temp") continue
            try {
                // Only fully successful recursive deletes are counted. A false result can still
                // leave part of the tree removed.
                if (f.deleteRecursively()) okCount++
            } catch (_: Throwable) { }
        }
        toast("已删除 $okCount 局")
        // Reloading rebuilds the rows and empties the selection.
        load()
    }

    // ============== 预览 ==============

    private fun play(item: Item) {
        if (item.slices.isEmpty()) return
        val dlg = Dialog(this)
        val vv = VideoView(this)
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(android.graphics.Color.BLACK)
            addView(vv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        dlg.setContentView(wrap)
        dlg.window?.setBackgroundDrawable(null)
        // idx is shared by the local function and the listeners, which are set again for each
        // slice.
        var idx = 0
        // 依次播放各切片，播完或出错都跳到下一片，全部放完关闭对话框
        fun playNext() {
            if (idx >= item.slices.size) { dlg.dismiss(); return }
            vv.setVideoPath(item.slices[idx].absolutePath)
            vv.setOnCompletionListener { idx++; playNext() }
            // Returning true marks the error as handled, so VideoView does not also fire the
            // completion listener for the same slice.
            vv.setOnErrorListener { _, _, _ -> idx++; playNext(); true }
            vv.start()
        }
        // Runs whether the user closes the dialog or playNext dismisses it after the last slice.
        dlg.setOnDismissListener { try { vv.stopPlayback() } catch (_: Throwable) {} }
        dlg.show()
        // The window is sized to 92% of the screen width and 60% of its height.
        dlg.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.92f).toInt(),
            (resources.displayMetrics.heightPixels * 0.6f).toInt()
        )
        // The first slice starts only after the dialog is shown. Later slices are chained through
        // the listeners.
        playNext()
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    // ============== 适配器 ==============

    private inner class Adapter : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(p: Int) = items.getOrNull(p)
        override fun getItemId(p: Int) = p.toLong()
        override fun getView(pos: Int, convert: View?, parent: ViewGroup): View {
            // A recycled row view is reused when available, so every field must be rewritten.
            val v = convert ?: LayoutInflater.from(parent.context)
                .inflate(R.layout.item_video, parent, false)
            val item = items[pos]
            v.findViewById<TextView>(R.id.tvName).text = item.title
            v.findViewById<TextView>(R.id.tvMeta).text = item.meta
            val cb = v.findViewById<CheckBox>(R.id.cbSel)
            // 复用的行先摘掉旧监听，免得设置勾选状态时改动上一条的选择
            cb.setOnCheckedChangeListener(null)
            // The checkbox state is rebuilt from selected on each bind, not kept in the view.
            cb.isChecked = selected.contains(item.layer.absolutePath)
            cb.setOnCheckedChangeListener { _, c ->
                if (c) selected.add(item.layer.absolutePath) else selected.remove(item.layer.absolutePath)
                renderSel()
            }
            return v
        }
    }
}
