/*
 * Asks the backend over HTTP GET to assign a stream, channel and push URL, passing an optional
 * preferred stream and the device id as query parameters. `assignBlocking` runs the request on a
 * new thread and waits on a latch for at most six seconds. The worker turns the JSON reply into an
 * `Assigned`, or null when the reply is rejected or incomplete.
 */
package com.zalsanix.rec

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Asks the backend to assign this device a live-match stream + channel
 * and complete RTMP push URL.
 */
object LiveStreamAllocator {

    data class Assigned(
        val stream: String,
        val channel: Int,
        val pushUrl: String,
        val hls: String,
        val flv: String,
    )

    private val BASE: String get() = Servers.at("https://referee-backend.example/referee-api/live_stream/assign")

    /**
     * Synchronous (blocks the caller up to ~6s) — call from a worker thread.
     * [prefer] is an optional preferred stream; [Settings.deviceId] identifies
     * this device. Returns null on any error or timeout.
     */
    fun assignBlocking(c: Context, prefer: String = ""): Assigned? {
        // Counted down in finally, so the waiter wakes on success and on exception alike; the
        // worker writes result before counting down, so the value is visible once await returns
        // true.
        val latch = CountDownLatch(1)
        var result: Assigned? = null
        Thread {
            try {
                result = assignOnWorker(c, prefer)
            } catch (e: Exception) {
                App.log("LiveStreamAllocator", "assign failed: ${e.message}")
            } finally {
                latch.countDown()
            }
        }.start()
        try {
            // On a six-second timeout this returns null; the worker keeps running until its own 4s
            // connect/read limits end, and its result is discarded.
            if (latch.await(6, TimeUnit.SECONDS)) return result
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        return null
    }

    private fun assignOnWorker(c: Context, prefer: String): Assigned? {
        val params = StringBuilder()
        // Each parameter is prefixed with '&' and the first one is trimmed below; for example,
        // device "D" alone gives "?device=D", and with neither parameter the URL ends in a bare
        // "?".
        if (prefer.isNotBlank()) params.append("&prefer=").append(URLEncoder.encode(prefer, "UTF-8"))
        if (Settings.deviceId.isNotBlank()) {
            params.append("&device=").append(URLEncoder.encode(Settings.deviceId, "UTF-8"))
        }
        val url = "$BASE?${params.toString().trimStart('&')}"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 4000
            readTimeout = 4000
            requestMethod = "GET"
        }
        try {
            val code = conn.responseCode
            // An exception thrown while reading or parsing propagates to assignBlocking, which
            // logs it and yields null.
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                App.log("LiveStreamAllocator", "assign rejected: $text")
                return null
            }
            val a = Assigned(
                stream = json.optString("stream", ""),
                channel = json.optInt("channel", 1),
                pushUrl = json.optString("pushUrl", ""),
                hls = json.optString("hls", ""),
                flv = json.optString("flv", ""),
            )
            // Only stream and pushUrl are required; hls and flv may stay empty.
            if (a.stream.isBlank() || a.pushUrl.isBlank()) return null
            App.log("LiveStreamAllocator", "assigned stream=${a.stream} channel=${a.channel}")
            return a
        } finally {
            conn.disconnect()
        }
    }
}
