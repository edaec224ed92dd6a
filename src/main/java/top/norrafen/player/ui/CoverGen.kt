/*
 * Lets the user turn a song into a generated cover image and store it as that song's cover. show
 * waits for CloudBilling.ensureAccount to call back, then showPrompt opens an editable prompt
 * dialog and checks credits. run calls Api.generateCover and then CoverStore.save, both off the
 * main thread. Back on the main thread it either shows the result or maps the failure to a dialog
 * or top-up screen. An optional progressLabel is disabled and relabelled for the whole request,
 * and restoreLabel resets it on every exit path.
 */
package top.norrafen.player.ui

import android.graphics.BitmapFactory
import android.text.InputType
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import top.norrafen.player.tr
import top.norrafen.player.trf
import top.norrafen.player.api.Api
import top.norrafen.player.api.ApiException
import top.norrafen.player.api.CoverResult
import top.norrafen.player.api.TokenStore
import top.norrafen.player.billing.CloudBilling
import top.norrafen.player.data.CoverStore
import top.norrafen.player.model.Song

object CoverGen {

    fun show(activity: AppCompatActivity, song: Song, progressLabel: TextView? = null, onDone: () -> Unit) {
        CloudBilling.ensureAccount(activity) {
            // Dialogs cannot be shown on a finishing or destroyed activity, so the prompt is
            // skipped if the activity went away before the account step returned.
            if (!activity.isFinishing && !activity.isDestroyed) {
                showPrompt(activity, song, progressLabel, onDone)
            }
        }
    }

    private fun showPrompt(activity: AppCompatActivity, song: Song, progressLabel: TextView?, onDone: () -> Unit) {
        val input = EditText(activity).apply {
            setText(defaultPrompt(song))
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3
            maxLines = 5
            setPadding(48, 32, 48, 32)
        }
        val wrap = FrameLayout(activity).apply { addView(input) }
        MaterialAlertDialogBuilder(activity)
            .setTitle(tr("生成封面", "Generate cover"))
            .setMessage(trf("每张封面 2 积分，当前余额 %1\$d 积分。", "Each cover costs 2 credits. Current balance: %1\$d.", TokenStore.credits))
            .setView(wrap)
            .setNegativeButton(tr("取消", "Cancel"), null)
            .setPositiveButton(tr("生成", "Generate")) { _, _ ->
                val prompt = input.text.toString().trim()
                // The positive button already dismisses the dialog, so a blank prompt just closes
                // it without any request.
                if (prompt.isEmpty()) return@setPositiveButton
                // Admins skip the local balance check; others need at least the 2-credit cost
                // shown in the message. For example, a balance of 1 opens top-up for 2. The server
                // can still refuse with 402, which run handles.
                if (TokenStore.role == "admin" || TokenStore.credits >= 2) {
                    run(activity, song, prompt, progressLabel, onDone)
                } else {
                    CloudBilling.showTopUp(activity, 2)
                }
            }
            .show()
    }

    private fun run(activity: AppCompatActivity, song: Song, prompt: String, progressLabel: TextView?, onDone: () -> Unit) {
        // The label text is kept before it is overwritten so restoreLabel can put it back
        // afterwards.
        val originalLabel = progressLabel?.text
        if (progressLabel != null) {
            progressLabel.isEnabled = false
            progressLabel.text = tr("封面生成中…", "Generating cover…")
        } else {
            Toast.makeText(activity, tr("封面生成中…", "Generating cover…"), Toast.LENGTH_SHORT).show()
        }
        // lifecycleScope cancels this work when the activity is destroyed. The code between the
        // two withContext blocks and after them runs on the main thread, so it can touch views.
        activity.lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { Api.generateCover(prompt) }
                // The cover has already been generated and charged at this point, so a false
                // result here only reports the local save failure.
                val ok = withContext(Dispatchers.IO) { CoverStore.save(activity, song, result.image) }
                // The label is restored before the lifecycle check, so it is reset even when no
                // dialog will be shown.
                restoreLabel(progressLabel, originalLabel)
                if (activity.isFinishing || activity.isDestroyed) return@launch

                if (ok) {
                    // The cached cover is dropped before onDone, so anything onDone reloads picks
                    // up the new file instead of the old bitmap.
                    CoverLoader.invalidate(song.id)
                    onDone()
                    showResult(activity, song, result)
                } else {
                    errorDialog(activity, tr("封面已生成但保存到本地失败", "Cover generated but failed to save locally"))
                }
            } catch (e: ApiException) {
                restoreLabel(progressLabel, originalLabel)
                if (activity.isFinishing || activity.isDestroyed) return@launch
                when (e.status) {
                    401 -> {
                        TokenStore.clear()
                        errorDialog(activity, tr("登录已失效，已回到本地模式；请重新授权后再生成", "Session expired. Local mode is restored; sign in again before generating"))
                    }
                    // The requested amount never drops below the 2-credit price. For example,
                    // requiredCost 0 becomes 2, while 5 stays 5.
                    402 -> CloudBilling.showTopUp(activity, e.requiredCost.coerceAtLeast(2))
                    else -> errorDialog(activity, e.message ?: tr("生成失败", "Generation failed"))
                }
            } catch (e: Exception) {
                restoreLabel(progressLabel, originalLabel)
                if (activity.isFinishing || activity.isDestroyed) return@launch
                errorDialog(activity, trf("生成失败：%1\$s", "Generation failed: %1\$s", e.message))
            }
        }
    }

    /** 展示生成出的封面图及余额变化。 */
    private fun showResult(activity: AppCompatActivity, song: Song, result: CoverResult) {
        // decodeByteArray returns null for bytes it cannot decode, and setImageBitmap(null) then
        // leaves the image area empty.
        val bmp = BitmapFactory.decodeByteArray(result.image, 0, result.image.size)
        val iv = ImageView(activity).apply {
            setImageBitmap(bmp)
            adjustViewBounds = true
            setPadding(48, 24, 48, 8)
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle(trf("《%1\$s》封面已生成（扣 %2\$d，剩余 %3\$d 积分）",
                "Cover for “%1\$s” created (%2\$d credits used, %3\$d left)",
                song.title, result.cost, result.credits))
            .setMessage(tr("已保存为该歌曲的封面，切回这首歌时会自动显示。可在设置里通过「导出歌词和封面」备份。", "Saved as this song's cover and shown automatically later. Back it up via “Export lyrics & covers” in Settings."))
            .setView(iv)
            .setPositiveButton(tr("完成", "Done"), null)
            .show()
    }

    private fun errorDialog(activity: AppCompatActivity, msg: String?) {
        MaterialAlertDialogBuilder(activity)
            .setTitle(tr("生成失败", "Generation failed"))
            .setMessage(msg)
            .setPositiveButton(tr("知道了", "OK"), null)
            .show()
    }

    /** 给用户一条可改的默认 prompt：只做原创风格描述，不复刻现成画面。 */
    private fun defaultPrompt(song: Song): String =
        trf("为歌曲《%1\$s》设计一张原创音乐封面，", "Design original cover art for “%1\$s”, ", song.title) +
        tr("正方形构图，唯美摄影质感，柔和光影，不复制现有作品，无真人、品牌标识、文字或水印",
            "square composition, aesthetic photographic texture, soft lighting, no existing artwork, recognizable people, brand identifiers, text, or watermarks")

    /**
     * The view is reloaded at sizePx from the song's album id and song id, so it goes through the
     * same loader whose entry run invalidates.
     */
    fun refresh(view: ImageView, song: Song, sizePx: Int) {
        CoverLoader.load(view, song.albumId, sizePx, song.id)
    }

    /**
     * A null label makes this a no-op, matching the toast path in run.
     */
    private fun restoreLabel(progressLabel: TextView?, originalLabel: CharSequence?) {
        progressLabel?.run {
            isEnabled = true
            text = originalLabel
        }
    }
}
