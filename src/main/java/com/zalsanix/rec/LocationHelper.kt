/*
 * Reports the device location once through a callback. It first checks fine-location permission
 * and takes the newest cached fix as a fallback. It then registers one listener with the network
 * and GPS providers on the main looper and posts a timeout. The first of three events wins: a live
 * fix, the timeout, or a failure to register with any provider. `finish` delivers exactly one
 * result and removes the listener and the timeout. Early exits call the callback at once on the
 * caller's thread; later results arrive on the main thread.
 */
package com.zalsanix.rec

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Silent best-effort location. Uses LocationManager directly and waits up to
 * [timeoutMs] for a live fix from the network/GPS providers, falling back to
 * the most recent cached fix. Returns null gracefully if permission is missing
 * or no fix is available.
 */
object LocationHelper {

    /**
     * ageMs is 0 for a live fix, or the milliseconds since a cached fix was taken; accuracyM is
     * the location's accuracy in metres.
     */
    data class Fix(val lat: Double, val lng: Double, val ageMs: Long, val accuracyM: Float)

    @SuppressLint("MissingPermission")
    fun current(ctx: Context, timeoutMs: Long = 3000L, cb: (Fix?) -> Unit) {
        val perm = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        if (perm != PackageManager.PERMISSION_GRANTED) {
            cb(null); return
        }
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: run {
            cb(null); return
        }
        // 1) cached fix from any provider, used as the fallback
        val cached = bestCached(lm)

        // 2) one-shot request, with hard timeout
        val handler = Handler(Looper.getMainLooper())
        /**
         * These locals are captured by finish, the listener and the timeout; done makes any later
         * call a no-op.
         */
        var done = false
        var listener: LocationListener? = null
        var timeout: Runnable? = null
        fun finish(f: Fix?) {
            if (done) return
            done = true
            // runCatching keeps a failing removeUpdates from preventing cleanup of the timeout and
            // delivery of the result.
            listener?.let { runCatching { lm.removeUpdates(it) } }
            timeout?.let { handler.removeCallbacks(it) }
            cb(f)
        }
        val l = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                finish(Fix(location.latitude, location.longitude, 0, location.accuracy))
            }
            @Suppress("DEPRECATION")
            override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
            override fun onProviderEnabled(p: String) {}
            override fun onProviderDisabled(p: String) {}
        }
        listener = l
        /**
         * On timeout the cached fix is delivered, and it may be null.
         */
        val tr = Runnable { finish(cached) }
        timeout = tr
        handler.postDelayed(tr, timeoutMs)
        var registered = false
        /**
         * Providers are tried one by one, so an exception from one, such as a missing provider,
         * does not stop the other from registering.
         */
        for (provider in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
            try {
                lm.requestLocationUpdates(provider, 0L, 0f, l, Looper.getMainLooper())
                registered = true
            } catch (_: Exception) {}
        }
        /**
         * With no provider registered, the cached fix is delivered at once and the pending timeout
         * is cancelled.
         */
        if (!registered) finish(cached)
    }

    @SuppressLint("MissingPermission")
    private fun bestCached(lm: LocationManager): Fix? {
        var best: Location? = null
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            val l = runCatching { lm.getLastKnownLocation(p) }.getOrNull() ?: continue
            // The newest fix wins; for example, GPS at time 1000 and network at 2000 picks
            // network.
            if (best == null || l.time > best.time) best = l
        }
        val b = best ?: return null
        // The age is measured against the wall clock; for example, now = 5000 and fix time = 2000
        // gives ageMs 3000.
        return Fix(b.latitude, b.longitude, System.currentTimeMillis() - b.time, b.accuracy)
    }
}
