/*
 * Builds the settings screen: it shows account and credit state read from TokenStore, and wires
 * each button to a dialog, another activity or a background task. Network and disk work (credits
 * refresh, export, SMB test, account deletion) runs on Dispatchers.IO inside lifecycleScope, and
 * its result is shown back on the main thread. Removing a folder prunes the matching songs from
 * SongCache and from the live PlayQueue, and the SMB dialog saves or clears SmbStore; both set the
 * companion flag libraryDirty. Logging out or deleting the account clears TokenStore and restarts
 * the task at MainActivity.
 */
package top.norrafen.player

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.norrafen.player.api.Api
import top.norrafen.player.api.TokenStore
import top.norrafen.player.billing.CloudBilling
import top.norrafen.player.data.ExportStore
import top.norrafen.player.data.FolderStore
import top.norrafen.player.data.SongCache
import top.norrafen.player.databinding.ActivitySettingsBinding
import top.norrafen.player.model.PlayQueue
import top.norrafen.player.model.SongIO
import top.norrafen.player.smb.SmbClient
import top.norrafen.player.smb.SmbConfig
import top.norrafen.player.smb.SmbStore
import top.norrafen.player.ui.applySystemBarInsets

/**
 * 设置页：账号信息、积分、Google 绑定、退出登录与注销、导出、文件夹与 SMB 共享管理、语言。
 * 文件夹和 SMB 的改动会改变歌曲来源，所以改动时置 [libraryDirty]。
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned at the start of onCreate; onResume checks isInitialized before using it.
     */
    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySystemBarInsets(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        // Renders from the stored account values at once; refreshCredits at the end of onCreate
        // renders again after its network call.
        renderAccount()
        binding.tvCredits.setOnClickListener { refreshCredits() }
        binding.btnTopUp.setOnClickListener { CloudBilling.showTopUp(this) }
        binding.btnCreditHistory.setOnClickListener {
            startActivity(Intent(this, CreditHistoryActivity::class.java))
        }

        binding.btnGoogle.setOnClickListener {
            // After the Google flow reports back, both the account labels and the credit count are
            // redrawn, because the login state may have changed.
            CloudBilling.connectGoogle(this) {
                renderAccount()
                refreshCredits()
            }
        }
        // This screen is finished after starting the login screen, so it is not left in the back
        // stack underneath it.
        binding.btnLegacyLogin.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
        binding.btnLogout.setOnClickListener { confirmLogout() }

        binding.btnPrivacy.setOnClickListener { openPrivacyPolicy() }
        binding.btnDeleteAccount.setOnClickListener { confirmDeleteAccount() }

        binding.btnStoragePerm.setOnClickListener { requestExport() }
        binding.btnFolders.setOnClickListener { showFolderManager() }
        binding.btnSmb.setOnClickListener { showSmbDialog() }
        binding.btnLanguage.setOnClickListener { showLanguageDialog() }

        refreshCredits()
    }

    private fun showLanguageDialog() {
        // tags and names are parallel arrays, so index i of one always matches index i of the
        // other; the empty tag at index 0 stands for following the system language.
        val tags = arrayOf("", "zh", "zh-TW", "en", "ja", "ko", "es", "fr", "ru")
        val names = arrayOf(
            tr("跟随系统", "System default"), "简体中文", "繁體中文",
            "English", "日本語", "한국어", "Español", "Français", "Русский",
        )
        // toLanguageTags gives a comma-separated list such as "zh-TW,en", and only the first tag
        // is compared, giving "zh-TW" and index 2; with no app locale set the string is empty and
        // matches index 0.
        val cur = AppCompatDelegate.getApplicationLocales().toLanguageTags()
            .substringBefore(',')
        // An app locale that is not in the list, such as "de", makes indexOfFirst return -1, which
        // is coerced to 0, so "System default" shows as checked.
        val checked = tags.indexOfFirst { it.equals(cur, ignoreCase = true) }.coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(R.string.language)
            .setSingleChoiceItems(names, checked) { d, which ->
                d.dismiss()
                // Picking the item that is already checked only closes the dialog and does not set
                // the same locales again.
                if (which == checked) return@setSingleChoiceItems
                // 空标签表示跟随系统
                val locales = if (tags[which].isEmpty()) LocaleListCompat.getEmptyLocaleList()
                    else LocaleListCompat.forLanguageTags(tags[which])
                // AppCompat stores this choice and applies it to the app's activities, so no
                // restart is triggered here.
                AppCompatDelegate.setApplicationLocales(locales)
            }
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Guards against touching binding before onCreate has assigned it; CloudBilling.resume is
        // given a callback that redraws the account labels.
        if (::binding.isInitialized) {
            renderAccount()
            CloudBilling.resume(this) { renderAccount() }
        }
    }

    private fun requestExport() {
        // Android 10 以下导出需要存储权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // The permission result is not awaited here: the method returns at once, and the toast
            // asks the user to tap export again once access is granted.
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_EXPORT)
            Toast.makeText(this, tr("请允许存储权限后再次点击导出",
                "Please allow storage permission and try exporting again"),
                Toast.LENGTH_LONG).show()
            return
        }
        exportAll()
    }

    private fun exportAll() {
        Toast.makeText(this, tr("正在打包，请稍候…", "Preparing zip, please wait…"),
            Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            // ExportStore.exportAll runs on the IO dispatcher and returns the saved location, or
            // null when there is nothing to export; the code after it runs back on the main
            // thread.
            val where = withContext(Dispatchers.IO) { ExportStore.exportAll(this@SettingsActivity) }
            if (where == null) {
                Toast.makeText(this@SettingsActivity,
                    tr("没有可导出的歌词或封面", "No lyrics or covers to export"),
                    Toast.LENGTH_LONG).show()
            } else {
                AlertDialog.Builder(this@SettingsActivity)
                    .setTitle(tr("导出完成", "Export complete"))
                    .setMessage(trf(
                        "已保存到：\n%1\$s\n\nzip 内含歌词、封面和歌曲对照表。",
                        "Saved to:\n%1\$s\n\nThe zip contains lyrics, covers and a song list.", where))
                    .setPositiveButton(tr("知道了", "OK"), null).show()
            }
        }
    }

    private fun showFolderManager() {
        // Stored tree URIs as strings; labels is built from them in the same order, so the tapped
        // index which selects both the label and the tree to remove.
        val trees = FolderStore.uris(this)
        if (trees.isEmpty()) {
            Toast.makeText(this, tr("还没有添加文件夹", "No folders added"),
                Toast.LENGTH_SHORT).show()
            return
        }
        // folderLabel keeps the part after "/tree/", URL-decodes it and drops a leading
        // "primary:", so ".../tree/primary%3AMusic" becomes "Music".
        val labels = trees.map { folderLabel(it) }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(tr("已添加的文件夹", "Added folders"))
            .setItems(labels) { _, which ->
                AlertDialog.Builder(this)
                    .setTitle(tr("移除文件夹", "Remove folder"))
                    .setMessage(trf(
                        "移除「%1\$s」？其中的歌曲将从歌单移除，不会删除文件夹里的任何文件。",
                        "Remove “%1\$s”? Its songs will leave the list, but no files will be deleted.", labels[which]))
                    .setNegativeButton(tr("取消", "Cancel"), null)
                    .setPositiveButton(tr("移除", "Remove")) { _, _ -> removeFolder(trees[which]) }
                    .show()
            }
            .show()
    }

    /** content://.../tree/primary%3AMusic → "Music" */
    private fun folderLabel(tree: String): String = Uri.decode(tree.substringAfter("/tree/"))
        .removePrefix("primary:")

    /** 移除文件夹：从扫描缓存和当前队列里删掉该子树下的歌，并标记曲库需要重扫 */
    private fun removeFolder(tree: String) {
        val uri = Uri.parse(tree)
        FolderStore.remove(this, uri)
        // Documents inside a tree have URIs of the form tree + "/document/..."; the trailing slash
        // means tree ".../primary%3AMusic" matches ".../primary%3AMusic/document/..." but not
        // ".../primary%3AMusic2/document/...".
        val prefix = "$tree/document/"
        val cache = SongCache.load(this)
        val gone = cache.filter { it.uri.startsWith(prefix) }.map { it.id }.toSet()
        // When no cached song lies under the folder, the cache and the queue are left as they are.
        if (gone.isNotEmpty()) {
            SongCache.save(this, cache.filterNot { it.id in gone })
            // The playing song is captured before filtering, so its new position can be found
            // after songs ahead of it are removed.
            val cur = PlayQueue.songs.getOrNull(PlayQueue.index)
            val q = PlayQueue.songs.filterNot { it.id in gone }
            PlayQueue.songs = q
            // Example with queue [A,B,C] at index 1 (B): removing A keeps B playing at new index
            // 0; removing B keeps index 1, which now points at C; removing everything clamps to 0.
            // An index outside the queue gives cur null and resets to 0.
            PlayQueue.index = when {
                cur == null -> 0
                cur.id !in gone -> q.indexOfFirst { it.id == cur.id }.coerceAtLeast(0)
                else -> PlayQueue.index.coerceAtMost((q.size - 1).coerceAtLeast(0))
            }
        }
        // Set even when no cached song matched, because the folder itself has left the stored list
        // of sources.
        libraryDirty = true
        Toast.makeText(this, tr("已移除文件夹", "Folder removed"), Toast.LENGTH_SHORT).show()
    }

    /**
     * SMB 配置对话框：填写主机、共享名、子目录和账号，可测试连接、清除或保存。
     */
    private fun showSmbDialog() {
        val saved = SmbStore.load(this)
        val density = resources.displayMetrics.density
        // Converts dp to pixels with the screen density, truncating; at density 2.5, 20 dp gives
        // 50 px.
        fun px(v: Int): Int = (v * density).toInt()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(20), px(8), px(20), 0)
        }
        // Each call adds its EditText to box right away, so the form shows the fields in the order
        // the calls below run.
        fun field(hint: String, value: String, type: Int): android.widget.EditText =
            android.widget.EditText(this).apply {
                this.hint = hint
                setText(value)
                // Single line first: it sets its own transformation, which the password type then
                // replaces with masking.
                setSingleLine()
                inputType = type
                box.addView(this, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }

        val etHost = field(tr("电脑 IP，如 192.168.1.10", "Computer IP, e.g. 192.168.1.10"),
            saved?.host ?: "", InputType.TYPE_CLASS_TEXT)
        val etShare = field(tr("共享名，如 music", "Share name, e.g. music"),
            saved?.share ?: "", InputType.TYPE_CLASS_TEXT)
        val etPath = field(tr("子目录（可留空，表示整个共享）",
            "Subfolder (optional, blank = whole share)"),
            saved?.path ?: "", InputType.TYPE_CLASS_TEXT)
        val etUser = field(tr("用户名（可留空）", "Username (optional)"),
            saved?.username ?: "", InputType.TYPE_CLASS_TEXT)
        val etPass = field(tr("密码（可留空）", "Password (optional)"),
            saved?.password ?: "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)

        // 按钮行：测试连接 / 清除配置
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, px(12), 0, 0)
        }
        // The test button is child 0 and the clear button child 1 of row; the listeners below find
        // them by these indexes, so adding a view ahead of them would break those lookups.
        row.addView(TextView(this).apply {
            text = tr("测试连接", "Test connection")
            setTextColor(ContextCompat.getColor(this@SettingsActivity, R.color.p_accent))
            setPadding(0, px(8), px(24), px(8))
        })
        row.addView(TextView(this).apply {
            text = tr("清除配置", "Clear config")
            setTextColor(ContextCompat.getColor(this@SettingsActivity, R.color.p_ink3))
            setPadding(0, px(8), 0, px(8))
        })
        box.addView(row)

        // A listener passed to the builder would close the dialog on every tap, so the Save button
        // is given its own listener in the show listener, where getButton can return it.
        val dlg = AlertDialog.Builder(this)
            .setTitle(tr("SMB 网络共享", "SMB network share"))
            .setView(box)
            .setNegativeButton(tr("取消", "Cancel"), null)
            .setPositiveButton(tr("保存", "Save"), null) // 覆写以便按校验结果决定是否关闭
            .create()

        // Returns null when host or share is blank after trimming; the password is the only field
        // left untrimmed, so spaces in it are kept.
        fun current(): SmbConfig? {
            val h = etHost.text.toString().trim()
            val s = etShare.text.toString().trim()
            if (h.isEmpty() || s.isEmpty()) return null
            return SmbConfig(h, s, etUser.text.toString().trim(),
                etPass.text.toString(), etPath.text.toString().trim())
        }

        (row.getChildAt(0) as TextView).setOnClickListener {
            val cfg = current() ?: run {
                Toast.makeText(this, tr("请填写 IP 和共享名", "Please enter IP and share name"),
                    Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            (row.getChildAt(0) as TextView).text = tr("测试中…", "Testing…")
            lifecycleScope.launch {
                // testConnection runs off the main thread and gives a Boolean, which picks the
                // success or failure toast.
                val ok = withContext(Dispatchers.IO) { SmbClient.testConnection(cfg) }
                (row.getChildAt(0) as TextView).text = tr("测试连接", "Test connection")
                Toast.makeText(this@SettingsActivity, if (ok)
                    tr("连接成功", "Connected")
                    else tr("连接失败：请检查 IP、共享名与账号密码", "Connection failed: check IP, share name and credentials"),
                    Toast.LENGTH_LONG).show()
            }
        }
        (row.getChildAt(1) as TextView).setOnClickListener {
            // Clearing removes the stored config and also drops every cached song that
            // SongIO.isSmb reports as coming from a share.
            SmbStore.clear(this)
            // 共享的歌曲随配置一起离开曲库
            SongCache.save(this, SongCache.load(this).filterNot { SongIO.isSmb(it) })
            dlg.dismiss()
            Toast.makeText(this, tr("已清除 SMB 配置", "SMB config cleared"),
                Toast.LENGTH_SHORT).show()
            libraryDirty = true
        }
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // With host or share missing, the toast is shown and the dialog stays open,
                // because this listener does not dismiss it.
                val cfg = current() ?: run {
                    Toast.makeText(this, tr("请填写 IP 和共享名",
                        "Please enter IP and share name"), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // 保存前不要求先测试连接
                SmbStore.save(this, cfg)
                dlg.dismiss()
                Toast.makeText(this, tr("已保存，正在扫描共享目录…", "Saved, scanning shared folder…"),
                    Toast.LENGTH_SHORT).show()
                libraryDirty = true
            }
        }
        dlg.show()
    }

    /**
     * All visibility follows TokenStore.loggedIn: credits, top-up, history, logout and delete show
     * only when logged in, the legacy login only when logged out, and the Google button always,
     * with its text chosen from three states.
     */
    private fun renderAccount() {
        val loggedIn = TokenStore.loggedIn
        binding.tvUsername.text = if (loggedIn) "@${TokenStore.username}"
            else tr("本地模式（无需账号）", "Local mode (no account required)")

        binding.tvCredits.text = trf("积分 %1\$d", "Credits %1\$d", TokenStore.credits)
        binding.tvCredits.isVisible = loggedIn
        binding.btnTopUp.isVisible = loggedIn
        binding.btnCreditHistory.isVisible = loggedIn
        binding.btnTopUp.text = tr("购买积分", "Buy credits")
        binding.btnGoogle.isVisible = true
        binding.btnGoogle.text = when {
            !loggedIn -> tr("使用 Google 登录", "Sign in with Google")
            // A linked account with a blank stored email shows the word "Linked" in place of the
            // address.
            TokenStore.googleLinked -> trf("Google · %1\$s", "Google · %1\$s",
                TokenStore.googleEmail.ifBlank { tr("已绑定", "Linked") })
            else -> tr("绑定 Google 账号", "Link Google account")
        }
        binding.btnLegacyLogin.isVisible = !loggedIn
        binding.btnLogout.isVisible = loggedIn
        binding.btnDeleteAccount.isVisible = loggedIn
    }

    /**
     * When logged out it only redraws; otherwise it calls Api.me on IO, ignores any exception, and
     * redraws from whatever TokenStore holds afterward, whether or not the call succeeded.
     */
    private fun refreshCredits() {
        if (!TokenStore.loggedIn) { renderAccount(); return }
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    Api.me()
                } catch (e: Exception) {
                }
            }
            renderAccount()
        }
    }

    private fun openPrivacyPolicy() {
        startActivity(Intent(this, PrivacyActivity::class.java))
    }

    private fun confirmDeleteAccount() {
        AlertDialog.Builder(this)
            .setTitle(tr("注销账号", "Delete account"))
            .setMessage(tr(
                "账号、积分与云端任务记录将被永久删除，无法恢复。本机音乐文件与歌单不受影响。",
                "Your account, credits and cloud task records will be permanently deleted and cannot be restored. Local music files and playlists are not affected."))
            .setPositiveButton(tr("永久注销", "Delete permanently")) { _, _ -> doDeleteAccount() }
            .setNegativeButton(tr("取消", "Cancel"), null)
            .show()
    }

    /** 服务端删除成功后才清本地 token */
    private fun doDeleteAccount() {
        lifecycleScope.launch {
            // runCatching turns the outcome into a Throwable or null, so null means the server
            // call returned without throwing.
            val err = withContext(Dispatchers.IO) { runCatching { Api.deleteAccount() }.exceptionOrNull() }
            if (err == null) {
                // The local token is cleared only after the server call succeeds; on failure the
                // user stays logged in and sees the error message or a retry hint.
                TokenStore.clear()
                Toast.makeText(this@SettingsActivity, tr("账号已注销", "Account deleted"),
                    Toast.LENGTH_SHORT).show()
                returnAfterAccountRemoval()
            } else {
                AlertDialog.Builder(this@SettingsActivity)
                    .setTitle(tr("注销失败", "Deletion failed"))
                    .setMessage(err.message ?: tr("请稍后重试", "Please try again later"))
                    .setPositiveButton(tr("知道了", "OK"), null).show()
            }
        }
    }

    /** 注销/登出后打开 MainActivity，并关闭当前任务里的这组页面 */
    private fun returnAfterAccountRemoval() {
        startActivity(Intent(this, MainActivity::class.java))
        // MainActivity is started before finishAffinity closes this activity and the ones below it
        // in the task that share its affinity.
        finishAffinity()
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle(tr("退出登录", "Log out"))
            .setMessage(tr("退出后回到本地模式，识别歌词和生成封面时需要重新授权",
                "You'll return to local mode; cloud features require Google authorization again"))
            .setPositiveButton(tr("退出", "Log out")) { _, _ ->
                TokenStore.clear()
                // Logging out clears only the local token; no server call is made, unlike account
                // deletion.
                returnAfterAccountRemoval()
            }
            .setNegativeButton(tr("取消", "Cancel"), null)
            .show()
    }

    companion object {
        /** 文件夹或 SMB 配置变化后置为 true，表示曲库需要重新扫描 */
        var libraryDirty: Boolean = false
        /**
         * Request code passed with the storage permission request in requestExport.
         */
        private const val REQ_EXPORT = 2
    }
}
