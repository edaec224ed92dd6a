/*
 * Once per launch, when the build flag allows it, fetches version info off the main thread and
 * shows an update dialog only when the server's version code is higher than the installed one.
 */
package top.norrafen.player.ui

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.norrafen.player.BuildConfig
import top.norrafen.player.api.Api
import top.norrafen.player.tr
import top.norrafen.player.trf

/** 启动时检查新版本：服务端版本号更高时弹窗，否则什么也不显示。 */
object UpdateChecker {
    fun checkOnLaunch(activity: AppCompatActivity) {
        if (!BuildConfig.CHECK_UPDATE) return
        activity.lifecycleScope.launch {
            val info = withContext(Dispatchers.IO) { Api.appVersion(BuildConfig.APPLICATION_ID) }
            // A null reply and an equal or lower version code both end without showing anything.
            if (info == null || info.versionCode <= BuildConfig.VERSION_CODE) return@launch
            // The request can outlast the activity, so no dialog is shown on one that is finishing
            // or destroyed.
            if (activity.isFinishing || activity.isDestroyed) return@launch
            // When the update button is pressed, any failure of startActivity, such as no app
            // handling the link, is ignored.
            AlertDialog.Builder(activity)
                .setTitle(trf("发现新版本 %1\$s", "Update available %1\$s", info.versionName))
                .setMessage(info.notes)
                .setNegativeButton(tr("稍后", "Later"), null)
                .setPositiveButton(tr("更新", "Update")) { _, _ ->
                    runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url))) }
                }
                .show()
        }
    }
}
