/*
 * Gates cloud features behind a server account linked to Google and keeps one
 * PlayBillingRepository per activity for purchase restoring and balance callbacks. showTopUp is
 * the usual entry point. It checks login through ensureAccount and linking through connectGoogle,
 * each of which can show a dialog that leads to authenticate. authenticate signs in or binds with
 * Google, then calls resume to restore purchases, and only after that runs the caller's
 * continuation. The repositories map and the signingIn flag are the shared state, and every UI
 * step first checks that the activity is neither finishing nor destroyed.
 */
package top.norrafen.player.billing

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.norrafen.player.api.Api
import top.norrafen.player.api.ApiException
import top.norrafen.player.api.TokenStore
import top.norrafen.player.tr
import java.util.WeakHashMap

object CloudBilling {
    /**
     * Keys are held weakly, so a cached entry does not keep its activity alive. All reads and
     * writes take the map's own lock.
     */
    private val repositories = WeakHashMap<AppCompatActivity, PlayBillingRepository>()

    // Guards against starting a second Google sign-in while one is in progress.
    private var signingIn = false

    /**
     * Returns the cached repository for this activity, or creates one, stores it and registers a
     * lifecycle observer that removes and closes it on ON_DESTROY. A second call for the same
     * activity gets the same instance and adds no second observer.
     */
    internal fun billing(activity: AppCompatActivity): PlayBillingRepository =
        synchronized(repositories) {
            // The repository starts with a no-op balance callback. Callers install the real one
            // through onBalance.
            repositories[activity] ?: PlayBillingRepository(
                activity = activity,
                onMessage = { showMessage(activity, it) },
                onBalance = {}
            ).also {
                repositories[activity] = it
                // Drop and close the repository once its activity is destroyed.
                activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        // The entry is removed under the lock, but close runs outside it so the
                        // lock is not held during shutdown.
                        val repository = synchronized(repositories) { repositories.remove(activity) }
                        repository?.close()
                    }
                })
            }
        }

    /**
     * Creates the repository if none exists yet, then replaces its balance callback.
     */
    fun observeBalance(activity: AppCompatActivity, onBalance: () -> Unit) {
        billing(activity).onBalance = onBalance
    }

    /**
     * A stored login is checked against the server with Api.me before onReady runs, so a stale
     * token does not reach paid features.
     */
    fun ensureAccount(activity: AppCompatActivity, onReady: () -> Unit) {
        if (!TokenStore.loggedIn) {
            promptGoogleLogin(activity, onReady)
            return
        }
        activity.lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) {
                runCatching { Api.me() }.exceptionOrNull()
            }
            // The activity may have been destroyed while the IO call was suspended.
            if (activity.isFinishing || activity.isDestroyed) return@launch
            when {
                error == null -> onReady()
                // An ApiException with status 401 means the token was rejected, so the user is
                // asked to sign in again. Any other error, such as a 500, only shows a toast, and
                // onReady is not called.
                error is ApiException && error.status == 401 -> promptGoogleLogin(activity, onReady)
                else -> showMessage(activity, error.message ?: tr("账号状态刷新失败", "Failed to refresh account"))
            }
        }
    }

    fun connectGoogle(activity: AppCompatActivity, onReady: () -> Unit) {
        if (!TokenStore.loggedIn) {
            promptGoogleLogin(activity, onReady)
            return
        }
        // An account that is already linked skips the dialog and continues immediately.
        if (TokenStore.googleLinked) {
            showMessage(activity, tr("Google 账号已绑定", "Google account is already linked"))
            onReady()
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(tr("绑定 Google 账号", "Link Google account"))
            .setMessage(
                tr(
                    "购买积分前需要绑定 Google 账号，用于保存积分并在重装或换机后恢复。原有积分保持不变。",
                    "Link Google before buying credits. Your credits stay on the server and can be restored after reinstalling or switching devices. Existing credits are preserved."
                )
            )
            .setNegativeButton(tr("取消", "Cancel"), null)
            .setPositiveButton(tr("继续", "Continue")) { _, _ ->
                authenticate(activity, bindExisting = true, onReady)
            }
            .show()
    }

    private fun promptGoogleLogin(activity: AppCompatActivity, onReady: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(tr("登录云端账号", "Sign in for cloud features"))
            .setMessage(
                tr(
                    "本地播放无需账号。歌词识别和封面生成需要 Google 账号记录积分与购买订单，授权本身不会扣款。",
                    "No account is needed for local playback. Google sign-in is required to keep credits and purchases for lyric recognition and cover generation. Authorization itself is free."
                )
            )
            .setNegativeButton(tr("取消", "Cancel"), null)
            .setPositiveButton(tr("使用 Google 继续", "Continue with Google")) { _, _ ->
                authenticate(activity, bindExisting = false, onReady)
            }
            .show()
    }

    private fun authenticate(
        activity: AppCompatActivity,
        bindExisting: Boolean,
        onReady: () -> Unit
    ) {
        // The flag is set before launch, so a second tap while sign-in is pending returns without
        // starting another.
        if (signingIn) return
        signingIn = true
        activity.lifecycleScope.launch {
            try {
                val credential = GoogleAuthManager(activity).signIn()
                withContext(Dispatchers.IO) {
                    // If the user was logged out between the dialog and this point, binding falls
                    // back to a fresh Google login.
                    if (bindExisting && TokenStore.loggedIn) {
                        Api.bindGoogle(credential.idToken, credential.nonce)
                    } else {
                        Api.googleLogin(credential.idToken, credential.nonce)
                    }
                }
                // resume only launches a restore and returns, so onReady may run before purchases
                // are restored.
                resume(activity)
                if (!activity.isFinishing && !activity.isDestroyed) onReady()
            } catch (error: Exception) {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    showMessage(activity, error.message ?: tr("Google 登录失败", "Google sign-in failed"))
                }
            } finally {
                // Runs on success, on failure and on cancellation, so sign-in can always be
                // retried.
                signingIn = false
            }
        }
    }

    fun showTopUp(activity: AppCompatActivity, requiredCost: Int = 0) {
        if (!TokenStore.loggedIn) {
            // After login, showTopUp runs again, so the Google-link check below is applied to the
            // new account.
            ensureAccount(activity) { showTopUp(activity, requiredCost) }
            return
        }
        if (!TokenStore.googleLinked) {
            connectGoogle(activity) {
                // onReady runs only after authentication succeeds, but linking is checked again
                // before opening the store.
                if (TokenStore.googleLinked) openCreditStore(activity)
            }
            return
        }
        openCreditStore(activity)
    }

    private fun openCreditStore(activity: AppCompatActivity) {
        activity.startActivity(Intent(activity, CreditStoreActivity::class.java))
    }

    fun resume(activity: AppCompatActivity, onBalance: () -> Unit = {}) {
        // Restoring is skipped without any message unless the account is both logged in and linked
        // to Google.
        if (!TokenStore.loggedIn || !TokenStore.googleLinked) return
        activity.lifecycleScope.launch {
            try {
                val repository = billing(activity)
                // A call with the default argument replaces any callback set through
                // observeBalance with a no-op.
                repository.onBalance = onBalance
                repository.restorePurchases()
                if (!activity.isFinishing && !activity.isDestroyed) onBalance()
            } catch (error: Exception) {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    showMessage(activity, error.message ?: tr("恢复订单失败", "Failed to restore purchases"))
                }
            }
        }
    }

    private fun showMessage(activity: AppCompatActivity, message: String) {
        // A toast is shown only while the activity is still alive.
        if (!activity.isFinishing && !activity.isDestroyed) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }
}
