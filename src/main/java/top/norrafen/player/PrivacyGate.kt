/*
 * Blocks an activity until the user accepts the privacy policy, keeping acceptance as an integer
 * version in private shared preferences. An activity calls require, which returns false once the
 * stored version is at least 1; otherwise it shows a non-cancelable dialog and returns true so the
 * caller can skip its own setup. Agreeing stores version 1 and recreates the activity, so the next
 * require call passes, while declining finishes every activity in the task affinity.
 */
package top.norrafen.player

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** 隐私政策强制同意门：未同意则弹窗拦截，拒绝直接退出 */
object PrivacyGate {

    private const val PREFS = "feige_privacy"
    private const val KEY_VERSION = "agreed_version"

    /** 已同意返回 false（不拦截）；未同意弹强制对话框并返回 true（拦截） */
    fun require(activity: AppCompatActivity): Boolean {
        val sp = activity.getSharedPreferences(PREFS, AppCompatActivity.MODE_PRIVATE)
        // A missing key reads as 0, so a first launch is always blocked.
        if (sp.getInt(KEY_VERSION, 0) >= 1) return false

        val dialog = AlertDialog.Builder(activity)
            .setTitle(tr("隐私政策", "Privacy Policy"))
            .setMessage(
                tr(
                    "为提供账号登录与云端歌词识别，飞歌音乐会收集你的用户名、密码哈希、积分与任务记录；" +
                        "本地音乐扫描与播放不会上传任何音频。\n\n继续使用即表示你已阅读并同意《隐私政策》。",
                    "To provide sign-in and cloud lyric recognition, Feige Music collects your username, " +
                        "password hash, credits and task records. Your local music and playback are never uploaded.\n\n" +
                        "By continuing you agree to the Privacy Policy.",
                ),
            )
            .setPositiveButton(tr("同意并继续", "Agree and continue")) { _, _ ->
                sp.edit().putInt(KEY_VERSION, 1).apply()
                // Recreating runs the activity's setup again, and this time require returns false.
                activity.recreate()
            }
            .setNeutralButton(tr("查看政策", "View policy"), null) // 中按钮单独接管，避免关闭对话框
            .setNegativeButton(tr("不同意", "Decline")) { _, _ -> activity.finishAffinity() }
            .setCancelable(false)
            .create()
        // The dialog's buttons can only be fetched once it is shown, so the neutral click is
        // replaced inside the show listener.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                activity.startActivity(Intent(activity, PrivacyActivity::class.java))
            }
        }
        dialog.show()
        // True tells the caller to stop its normal setup until the user answers.
        return true
    }
}
