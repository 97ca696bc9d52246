/*
 * Lets the user choose a court, live channel, match binding, device name, push URL, backup and
 * score-burn toggles, orientation, resolution and frame rate, all kept in the shared Settings
 * object. onCreate loads Settings, fills every widget from it, then wires the buttons. Discovery,
 * match verification and stream allocation run on plain background threads and hand their results
 * back through runOnUiThread before touching views or Settings. Checkboxes and orientation save at
 * once, while the other fields are saved only by the Save button. render and renderStream redraw
 * the match and stream labels from Settings after each change.
 */
package com.zalsanix.rec

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zalsanix.rec.databinding.ActivitySettingsBinding

class SettingsActivity : AppCompatActivity() {
    private lateinit var b: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)
        // Must run before the widgets are filled, because every fill below reads its starting
        // value from Settings.
        Settings.load(this)

        fillCourts(Settings.court)
        fillChannels(Settings.channel)
        fillResAndFps()
        b.edtCode.setText(Settings.matchCode)
        b.edtPwd.setText(Settings.matchPwd)
        b.edtDevice.setText(Settings.deviceName)
        b.edtPushUrl.setText(Settings.cssPushUrl)
        b.chkCos.isChecked = Settings.cosOn
        b.chkBurn.isChecked = Settings.burnScore
        b.rbLandscape.isChecked = Settings.landscape
        b.rbPortrait.isChecked = !Settings.landscape
        render()
        renderStream()

        b.btnDiscover.setOnClickListener { doDiscover() }
        b.btnSave.setOnClickListener { doSave() }
        b.btnAssignStream.setOnClickListener { reassignStream() }
        b.btnBack.setOnClickListener { finish() }
        b.btnUpdate.setOnClickListener {
            b.txtState.text = "正在检查新版本…"
            UpdateHelper.checkAndPrompt(this)
        }
        // Each toggle persists immediately on its own; doSave later writes the same checkbox
        // values again.
        b.chkCos.setOnCheckedChangeListener { _, on ->
            Settings.cosOn = on
            Settings.save(this)
        }
        b.chkBurn.setOnCheckedChangeListener { _, on ->
            Settings.burnScore = on
            Settings.save(this)
            Toast.makeText(
                this, "比分烧录已${if (on) "开启" else "关闭"}，回到主界面生效",
                Toast.LENGTH_SHORT
            ).show()
        }
        // Saves and shows messages only when the value really changes, so tapping the radio button
        // that is already checked does nothing.
        val orientChanged: (Boolean) -> Unit = { land ->
            if (Settings.landscape != land) {
                Settings.landscape = land
                Settings.save(this)
                b.txtState.text = if (land)
                    "画面方向：横屏 1920×1080 · 已保存，返回主界面生效（手机竖握竖放拍）"
                else
                    "画面方向：竖屏 1080×1920 · 已保存，返回主界面生效（手机横握横放拍）"
                Toast.makeText(this, "已保存，返回主界面生效", Toast.LENGTH_LONG).show()
            }
        }
        b.rbLandscape.setOnClickListener { orientChanged(true) }
        b.rbPortrait.setOnClickListener { orientChanged(false) }
    }

    /**
     * Spinner position is the court number minus one, so court 5 selects position 4; a value
     * outside 1..20 leaves the spinner at its default first entry.
     */
    private fun fillCourts(selected: Int) {
        val items = (1..20).map { "$it 号场" }.toTypedArray()
        val adapter = ArrayAdapter(this, R.layout.item_spinner_court, items)
        adapter.setDropDownViewResource(R.layout.item_spinner_court)
        b.spinnerCourt.adapter = adapter
        if (selected in 1..20) b.spinnerCourt.setSelection(selected - 1)
    }

    private fun fillChannels(selected: Int) {
        val items = (Settings.CHANNEL_MIN..Settings.CHANNEL_MAX).map { "直播通道 $it" }.toTypedArray()
        val adapter = ArrayAdapter(this, R.layout.item_spinner_court, items)
        adapter.setDropDownViewResource(R.layout.item_spinner_court)
        b.spinnerChannel.adapter = adapter
        // The index is clampChannel's result minus one, so it relies on that result landing within
        // the six entries built above.
        b.spinnerChannel.setSelection(Settings.clampChannel(selected) - 1)
    }

    /**
     * Any frame rate other than 20 is shown as 30.
     */
    private fun fillResAndFps() {
        (if (Settings.res720) b.rbRes720 else b.rbRes1080).isChecked = true
        (if (Settings.videoFps == 20) b.rbFps20 else b.rbFps30).isChecked = true
    }

    private fun doDiscover() {
        b.txtState.text = "正在定位并查找比赛…"
        // A null fix still continues, passing null coordinates so discovery lists every venue
        // unsorted by distance.
        LocationHelper.current(this) { fix ->
            b.txtState.text = if (fix == null)
                "正在查找比赛…（未取到定位，仍会列出所有有比赛的球馆）"
            else
                "正在查找比赛…（定位已获取，按距离排序）"
            // discoverAll blocks, so it runs off the main thread; every view update goes back
            // through runOnUiThread.
            Thread {
                val d = MatchApi.discoverAll(fix?.lat, fix?.lng)
                runOnUiThread {
                    if (!d.ok) {
                        b.txtState.text = "${d.error}；可手输比赛号"
                        return@runOnUiThread
                    }
                    if (d.matches.isEmpty()) {
                        b.txtState.text = "${d.venueName} 暂无进行中比赛；可手输比赛号"
                        return@runOnUiThread
                    }
                    showMatches(d)
                }
            }.start()
        }
    }

    /**
     * The title names the venue only when all matches come from a single venue.
     */
    private fun showMatches(d: MatchApi.Discover) {
        val title = if (d.venueCount > 1)
            "选择比赛 · ${d.venueCount} 个球馆 · ${d.matches.size} 场"
        else
            "选择比赛 · ${d.venueName} · ${d.matches.size} 场"
        AlertDialog.Builder(this)
            .setTitle(title)
            .setAdapter(FoundMatchAdapter(this, d.matches)) { _, which ->
                val m = d.matches[which]
                // Picking a match changes Settings in memory only and does not call save; it is
                // written to storage when doSave succeeds.
                val code = m.code
                b.edtCode.setText(code)
                Settings.matchCode = code
                Settings.matchTitle = m.name
                // The match's first listed court becomes the selected court; with no courts the
                // current court is kept.
                if (m.courts.isNotEmpty()) {
                    Settings.court = m.courts.first()
                    fillCourts(m.courts.first())
                }
                render()
                b.txtState.text =
                    "已选「${m.name}」（$code · ${m.venueName}）；请输入比赛密码后保存"
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // 推流名称由 LiveStreamAllocator 分配，这里只展示与手动重新分配
    private fun renderStream() {
        // Falls back from the saved stream name to the one CosBackup reports, then to a
        // placeholder when both are blank.
        val s = Settings.streamName.ifBlank { CosBackup.cssStreamName() }.ifBlank { "未分配" }
        b.txtStream.text = "当前推流名称：$s · 通道 ${Settings.channel}（自动分配，占用中的不能选）"
    }

    private fun reassignStream() {
        b.txtStream.text = "正在分配推流名称…"
        Thread {
            // On a null result nothing in Settings changes and the label is simply redrawn with
            // the old values.
            val assigned = LiveStreamAllocator.assignBlocking(this, "")
            runOnUiThread {
                if (assigned != null) {
                    Settings.streamName = assigned.stream
                    Settings.channel = Settings.clampChannel(assigned.channel)
                    Settings.cssPushUrl = assigned.pushUrl
                    Settings.save(this)
                    // The form shows what was saved, so a following save keeps it.
                    b.edtPushUrl.setText(Settings.cssPushUrl); b.spinnerChannel.setSelection(Settings.channel - 1)
                    renderStream()
                    Toast.makeText(this, "已分配 ${assigned.stream}，返回主界面生效", Toast.LENGTH_LONG).show()
                } else {
                    renderStream()
                    Toast.makeText(this, "分配失败，请检查网络后重试", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun doSave() {
        // Keeps only letters and digits, so " AB-12 " becomes "AB12"; the password gets the same
        // treatment.
        val code = b.edtCode.text.toString().filter { it.isLetterOrDigit() }
        val pwd = b.edtPwd.text.toString().filter { it.isLetterOrDigit() }
        // Converts the zero-based spinner position back into a court number.
        val uiCourt = b.spinnerCourt.selectedItemPosition + 1   // 获取下拉结果

        val newRes720 = b.rbRes720.isChecked
        val newFps = if (b.rbFps20.isChecked) 20 else 30
        // A blank entry falls back to the device model, and to "phone" if the model is blank too.
        Settings.deviceName = b.edtDevice.text.toString().trim().ifBlank { (Build.MODEL ?: "").ifBlank { "phone" } }
        Settings.cosOn = b.chkCos.isChecked
        Settings.burnScore = b.chkBurn.isChecked
        Settings.cssPushUrl = b.edtPushUrl.text.toString().trim()
        Settings.channel = Settings.clampChannel(b.spinnerChannel.selectedItemPosition + 1)
        // Compared before the new values overwrite Settings; otherwise the change could never be
        // seen.
        val changed = newRes720 != Settings.res720 || newFps != Settings.videoFps
        Settings.res720 = newRes720
        Settings.videoFps = newFps
        Settings.save(this)
        // A toast, since the status line below is rewritten at once.
        if (changed) Toast.makeText(this,
            "已保存：${if (newRes720) "720P@1.5M" else "1080P@3M"} · ${newFps}fps（需重启 App 生效）", Toast.LENGTH_LONG).show()
        // A blank code or password unbinds the match without calling the server; the chosen court
        // is kept.
        if (code.isBlank() || pwd.isBlank()) {
            // 留空表示不绑定比赛：解绑旧比赛
            Settings.matchCode = ""; Settings.matchPwd = ""; Settings.court = uiCourt
            Settings.save(this)
            fillCourts(uiCourt)
            render()
            b.txtState.text = "已保存 · 未连接比赛（可正常直播，画面不按局归档）"
            Toast.makeText(this, "已保存，可直接开播", Toast.LENGTH_SHORT).show()
            return
        }
        b.txtState.text = "正在校验比赛号与密码…"
        // Every non-match setting is already saved at this point, so a failed verification leaves
        // only the match fields untouched.
        Thread {
            val r = MatchApi.verify(code, pwd)
            runOnUiThread {
                if (!r.ok) { b.txtState.text = r.error; return@runOnUiThread }
                // With uiCourt 3 and allowed courts [5, 7] the result is 5; with [3, 7] it stays
                // 3; with an empty list it stays 3.
                val final = if (uiCourt in r.courts) uiCourt else (r.courts.firstOrNull() ?: uiCourt)
                Settings.matchCode = code
                Settings.matchPwd = pwd
                Settings.court = final
                // A blank title from the server keeps any title set earlier, for example by
                // picking from the discovery list.
                if (r.title.isNotBlank()) Settings.matchTitle = r.title
                Settings.save(this)
                fillCourts(final)
                render()
                b.txtState.text = "已连接 · ${Settings.matchTitle} · ${final} 号场（可用场地：${r.courts.joinToString("、")}）"
                Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    private fun render() {
        // Shows the match title when one is known and otherwise the code itself.
        b.txtMatch.text = if (Settings.matchCode.isBlank()) "当前比赛：未选择"
        else "当前比赛：${Settings.matchTitle.ifBlank { Settings.matchCode }}（${Settings.matchCode}）"
    }

    /**
     * Two-line rows for the discovery dialog, built from each FoundMatch.
     */
    private class FoundMatchAdapter(
        ctx: AppCompatActivity,
        private val items: List<MatchApi.FoundMatch>
    ) : ArrayAdapter<MatchApi.FoundMatch>(ctx, R.layout.item_found_match, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row view when the list supplies one, so a new row is inflated only
            // when none is passed in.
            val v = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.item_found_match, parent, false)
            val m = items[position]
            v.findViewById<TextView>(R.id.line1).text = buildString {
                // Any status other than "ongoing" is shown as not yet started.
                append(if (m.status == "ongoing") "进行中" else "待开始")
                append(" · ").append(m.code)
                if (m.groupName.isNotBlank()) append(" · ").append(m.groupName)
                if (m.courts.isNotEmpty()) append(" · ").append(m.courts.joinToString("、") { "${it}号场" })
                append(" · ").append(m.matchCount).append("局")
            }
            v.findViewById<TextView>(R.id.line2).text = buildString {
                append(m.name)
                if (m.venueName.isNotBlank()) append(" · ").append(m.venueName)
                // Distance is given in metres and shown in kilometres with one decimal, so 2345
                // becomes "2.3km"; matches with no distance get no suffix.
                m.distanceM?.let { append(" · ").append(String.format("%.1fkm", it / 1000.0)) }
            }
            return v
        }
    }

}
