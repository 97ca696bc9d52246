/*
 * Bounds recording storage by deleting old slices. pruneSession and pruneSessionCount list
 * seg_*.mp4 files in one directory, sort them newest first with their comparators, and delete
 * every other file older than RETENTION_MS. sweep walks date folders under a root, then prunes the
 * active session as well. Every failure is caught by runCatching and reported through
 * App.logError, so none of these calls throws.
 */
package com.zalsanix.rec

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 存储保留：保留最近 [RETENTION_MS](2 小时) 的录像切片，更早的非最新切片删除。
 *
 * - 最新切片始终保留；
 * - [sweep] 对非当天目录下的会话目录整体 deleteRecursively。
 */
object Retention {

    /** 保留 2 小时。 */
    const val RETENTION_MS: Long = 2L * 3600 * 1000

    /** 扫 [dir] 内全部 seg_*.mp4，按 mtime 降序排，**非最新**且 **mtime < 保留下限** 的切片删除。 */
    fun pruneSession(dir: File?) {
        if (dir == null || !dir.isDirectory) return
        runCatching {
            // listFiles returns null on an I/O error; the non-local return then leaves
            // pruneSession without logging anything.
            val files = dir.listFiles { f -> f.isFile && f.name.startsWith("seg_") && f.name.endsWith(".mp4") } ?: return
            val sorted = files.toMutableList()
            if (sorted.isEmpty()) return@runCatching
            if (sorted.size > 1) sorted.sortWith(PruneSessionNewestFirst())
            val newest = sorted.first()
            // Example: at 14:00 the floor is 12:00; a slice modified at 11:59 is deleted, and one
            // modified at 12:00 is kept.
            val floor = System.currentTimeMillis() - RETENTION_MS
            var deleted = 0
            for (f in sorted.drop(1)) {
                // A failed delete leaves the file in place and is not counted.
                if (f.lastModified() < floor && f.delete()) deleted++
            }
            if (deleted > 0) App.log(
                "Retention",
                "prune $deleted slice(s) in ${dir.name} (keep ${sorted.size - deleted})",
            )
            // 最新切片（newest）不参与删除
        }.onFailure { App.logError("Retention.prune", it) }
    }

    /**
     * 全盘扫：[root] 下每个目录内，跳过比赛会话目录与"号场"目录；其余子目录若所在目录不是当天则整目录删除，
     * 否则按保留时长清其中切片。
     *
     * @param root 切片根目录。
     * @param activeDir 当前会话目录，单独按保留时长清切片。
     */
    fun sweep(root: File?, activeDir: File?) {
        if (root == null || !root.isDirectory) return
        runCatching {
            // Only a folder named with the current yyyyMMdd date counts as today; every other name
            // is treated as an older day.
            val today = todayName()
            var sessionsDeleted = 0
            var slicesPruned = 0
            root.listFiles()?.filter { it.isDirectory }?.forEach { dir ->
                val isToday = dir.name == today
                dir.listFiles()?.forEach files@{ f ->
                    if (isMatchSession(f.name) || f.name.endsWith("号场")) return@files
                    // Plain files directly inside a date folder are left untouched.
                    if (f.isDirectory) {
                        // 非当天：整目录删；当天：逐个按保留时长清切片
                        if (!isToday) {
                            sessionsDeleted++
                            deleteTree(f)
                        } else {
                            slicesPruned += pruneSessionCount(f)
                        }
                    }
                }
            }
            // 当前活动会话单独内清
            slicesPruned += pruneSessionCount(activeDir)
            App.log("Retention", "sweep done: dirs=$sessionsDeleted files=$slicesPruned (retention=${RETENTION_MS / 60000}min)")
        }.onFailure { App.logError("Retention.sweep", it) }
    }

    /** 批量删：返回删除文件数。 */
    private fun pruneSessionCount(dir: File?): Int {
        if (dir == null || !dir.isDirectory) return 0
        var deleted = 0
        runCatching {
            // The non-local return exits with 0 when the listing fails.
            val files = dir.listFiles { f -> f.isFile && f.name.startsWith("seg_") && f.name.endsWith(".mp4") } ?: return 0
            val sorted = files.toMutableList()
            if (sorted.size > 1) sorted.sortWith(PruneSessionCountNewestFirst())
            val floor = System.currentTimeMillis() - RETENTION_MS
            for (f in sorted.drop(1)) if (f.lastModified() < floor && f.delete()) deleted++
        }.onFailure { App.logError("Retention.prune", it) }
        return deleted
    }

    private fun deleteTree(f: File) {
        runCatching { f.deleteRecursively() }.onFailure { App.logError("Retention.deleteTree", it) }
    }

    /** `…_<数字>_<数字>` 会话目录判定。 */
    private fun isMatchSession(name: String): Boolean {
        val p = name.split("_")
        // Example: "a_12_345" matches, and "12_345" fails with only two parts. An empty segment
        // passes, since all() on an empty string is true.
        return p.size >= 3 && p[p.size - 2].all { it.isDigit() } && p[p.size - 1].all { it.isDigit() }
    }

    /**
     * Locale.US keeps the digits ASCII; the date follows the device's default time zone.
     */
    private fun todayName(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
}
