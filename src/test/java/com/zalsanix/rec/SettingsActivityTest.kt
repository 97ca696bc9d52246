package com.zalsanix.rec

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Stays null in tests without a server, so stop() does nothing for them.
     */
    private var stub: StubServer? = null
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val prefs get() = ctx.getSharedPreferences("live_rec_v1", Context.MODE_PRIVATE)

    @After fun stop() { stub?.stop() }

    /**
     * setup() runs the activity through create, start and resume before it is returned.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun SettingsActivity.state() = findViewById<TextView>(R.id.txtState).text.toString()

    @Test fun showsSettingsAndTogglesSaveAtOnce() {
        val a = open()
        assertEquals(20, a.findViewById<Spinner>(R.id.spinnerCourt).adapter.count)
        assertEquals(6, a.findViewById<Spinner>(R.id.spinnerChannel).adapter.count)
        a.findViewById<CheckBox>(R.id.chkCos).performClick()
        a.findViewById<CheckBox>(R.id.chkBurn).performClick()
        a.findViewById<RadioButton>(R.id.rbLandscape).performClick()
        // Each getBoolean default is the opposite of the expected value, so the asserts show that
        // the clicks wrote their keys at once, with no save pressed.
        assertTrue(prefs.getBoolean("cos_off_v29", false))
        assertEquals(false, prefs.getBoolean("burn_score_on_v17", true))
        assertTrue(prefs.getBoolean("landscape_v14", false))
        assertTrue(a.state().startsWith("画面方向：横屏"))
    }

    @Test fun backFinishes() {
        val a = open()
        a.findViewById<Button>(R.id.btnBack).performClick()
        assertTrue(a.isFinishing)
    }

    @Test fun saveVerifiesCodeAndPasswordAndPicksAnAllowedCourt() {
        stub = startStub(tmp.newFolder())
        val a = open()
        // Padding and a hyphen are typed on purpose: the saved code is expected as "8812".
        a.findViewById<EditText>(R.id.edtCode).setText(" 88-12 ")
        a.findViewById<EditText>(R.id.edtPwd).setText("9999")
        // Index 4 is court 5, which is outside the allowed 1, 2, 3, so a verified save falls back
        // to court 1, the first allowed.
        a.findViewById<Spinner>(R.id.spinnerCourt).setSelection(4)   // court 5: not one of 8812's
        a.findViewById<Button>(R.id.btnSave).performClick()
        // The wrong password 9999 is rejected; the server answer arrives asynchronously, hence
        // waitUntil.
        assertTrue(waitUntil { a.state() == "比赛号或密码不对" })
        a.findViewById<EditText>(R.id.edtPwd).setText("1234")
        a.findViewById<Button>(R.id.btnSave).performClick()
        assertTrue(waitUntil { a.state().startsWith("已连接") })
        assertEquals("已连接 · 静安春季双打联赛 · 1 号场（可用场地：1、2、3）", a.state())
        assertEquals("8812", prefs.getString("match_code", "")); assertEquals(1, prefs.getInt("court", 0))
        a.findViewById<EditText>(R.id.edtCode).setText("")
        // An empty code is saved without a server round trip: the prefs are checked right after
        // the click, with no waiting.
        a.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("", prefs.getString("match_code", "x")); assertTrue(a.state().startsWith("已保存 · 未连接比赛"))
    }

    @Test fun discoverListsNearbyMatchesAndThePickFillsTheForm() {
        stub = startStub(tmp.newFolder())
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = ctx.getSystemService(LocationManager::class.java)
        // A cached GPS fix stamped with the current time; no live fix is ever delivered.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2290; longitude = 121.4480; time = System.currentTimeMillis() })
        val a = open()
        a.findViewById<Button>(R.id.btnDiscover).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))   // no live fix: the cached one after the timeout
        assertTrue(waitUntil { ShadowDialog.getLatestDialog() is AlertDialog })
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertTrue(list.adapter.count >= 2)
        shadowOf(list).performItemClick(0)   // ongoing first, nearest, newest: 8813
        assertEquals("8813", a.findViewById<EditText>(R.id.edtCode).text.toString())
        assertEquals("静安混双邀请赛", Settings.matchTitle); assertEquals(4, Settings.court)
    }

    @Test fun reassignStreamSavesStreamChannelAndPushUrlAndALaterSaveKeepsThem() {
        stub = startStub(tmp.newFolder())
        // Channel 4 and an old push URL are stored first, so the final asserts show that
        // reassigning replaced both with channel 1 and rec-live-1 and that the later save did not
        // restore them.
        Settings.load(ctx); Settings.channel = 4; Settings.cssPushUrl = "rtmp://127.0.0.1:1935/live/old"; Settings.save(ctx)
        val a = open()
        a.findViewById<Button>(R.id.btnAssignStream).performClick()
        // The assignment reply comes back off the main thread, so the label is polled until it
        // shows the new name.
        assertTrue(waitUntil { a.findViewById<TextView>(R.id.txtStream).text.startsWith("当前推流名称：rec-live-") })
        a.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("rtmp://127.0.0.1:1935/live/rec-live-1", prefs.getString("css_push_url_v1", ""))
        assertEquals(1, prefs.getInt("live_channel", 0))
    }
}
