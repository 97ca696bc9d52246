package com.zalsanix.rec

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast

/**
 * Drives the update flow: checkAndPrompt asks UpdateChecker for an update, and the dialog's
 * positive button leads to downloadAndInstall.
 */
object UpdateHelper {

    fun checkAndPrompt(ctx: Context) {
        // A null info with a null err means no update and shows a toast, a non-null err shows a
        // failure toast, and only a non-null info reaches the dialog.
        UpdateChecker.check(ctx) { info, err ->
            if (info == null) {
                if (err != null)
                    Toast.makeText(ctx, "检查失败：$err", Toast.LENGTH_SHORT).show()
                else
                    Toast.makeText(ctx, "已是最新版本", Toast.LENGTH_SHORT).show()
                return@check
            }
            AlertDialog.Builder(ctx)
                .setTitle("发现新版本 v${info.versionName}")
                .setMessage(info.note.ifBlank { "是否下载并安装新版本？" })
                .setPositiveButton("下载并安装") { _, _ ->
                    downloadAndInstall(ctx, info)
                }
                .setNegativeButton("以后再说") { _, _ ->
                    // 跳过这个版本
                    UpdateChecker.markSkip(ctx, info.versionCode)
                }
                .show()
        }
    }

    fun downloadAndInstall(ctx: Context, info: UpdateChecker.UpdateInfo) {
        // Without install permission, the settings screen opens and the method returns, so the
        // user must tap update again after granting it.
        if (!UpdateChecker.canInstall(ctx)) {
            UpdateChecker.openInstallSetting(ctx)
            Toast.makeText(ctx, "请先允许「安装未知应用」，再点一次更新", Toast.LENGTH_SHORT).show()
            return
        }
        // The user cannot dismiss this progress dialog, whose message is rewritten with each
        // percentage, and onDone closes it whether or not the download succeeded.
        val pd = AlertDialog.Builder(ctx)
            .setTitle("正在下载更新")
            .setMessage("0%")
            .setCancelable(false)
            .show()
        UpdateChecker.download(
            ctx, info,
            onProgress = { pct -> pd.setMessage("$pct%") },
            onDone = { file, errMsg ->
                pd.dismiss()
                if (file == null) {
                    // If no error message is given, a generic text is shown instead.
                    Toast.makeText(ctx, "下载失败：${errMsg ?: "未知错误"}", Toast.LENGTH_SHORT).show()
                } else {
                    UpdateChecker.install(ctx, file)
                }
            }
        )
    }
}
