/*
 * Lays out recordings on disk under one root in the app's external files: the idle ring in
 * _temp, and each game as {day}/{device}_{code}_{court}_{game}/{pos}, the layer name that
 * CosBackup, Retention and VideoListActivity split by "_". sessions lists the pos folders,
 * videos a folder's slices.
 */
package com.zalsanix.rec

import android.content.Context
import java.io.File
import java.util.Locale

object Storage {
    fun root(c: Context): File = File(c.getExternalFilesDir(null) ?: c.filesDir, "rec2")

    fun tempDir(c: Context): File = File(root(c), "_temp")

    fun gameDir(c: Context, day: String, code: String, court: Int, game: Int, pos: String): File =
        File(File(File(root(c), day), "${Settings.deviceDirForLive()}_${code}_${court}_${game}"), pos)

    /** 每个层目录下的机位目录（root/日期/层/机位）。 */
    fun sessions(c: Context): List<File> =
        (root(c).listFiles() ?: emptyArray()).filter { it.isDirectory }
            .flatMap { day -> (day.listFiles() ?: emptyArray()).filter { it.isDirectory } }
            .flatMap { layer -> (layer.listFiles() ?: emptyArray()).filter { it.isDirectory } }

    fun videos(dir: File): List<File> =
        (dir.listFiles() ?: emptyArray()).filter { it.isFile && it.name.startsWith("seg_") && it.name.endsWith(".mp4") }

    /** 例：1536 → "1.5 KB"，3 * 1024 * 1024 → "3.0 MB"。 */
    fun human(bytes: Long): String = when {
        bytes >= 1L shl 30 -> String.format(Locale.US, "%.1f GB", bytes / (1L shl 30).toDouble())
        bytes >= 1L shl 20 -> String.format(Locale.US, "%.1f MB", bytes / (1L shl 20).toDouble())
        bytes >= 1L shl 10 -> String.format(Locale.US, "%.1f KB", bytes / (1L shl 10).toDouble())
        else -> "$bytes B"
    }
}
