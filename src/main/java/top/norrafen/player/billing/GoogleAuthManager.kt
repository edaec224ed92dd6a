/*
 * Runs one Google sign-in through Credential Manager and returns the ID token paired with the
 * nonce that was put into its request. Each signIn call builds a fresh nonce and request, and no
 * state is kept between calls. Every failure path ends in a plain Exception whose message can be
 * shown to the user.
 */
package top.norrafen.player.billing

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.SecureRandom
import top.norrafen.player.BuildConfig
import top.norrafen.player.tr

/**
 * Google 登录：经 Credential Manager 取 Google ID token。每次登录用新的随机 nonce，
 * 服务端用它校验 token。取消或失败抛出带可读信息的异常。
 */
class GoogleAuthManager(private val activity: Activity) {

    data class Credential(val idToken: String, val nonce: String)

    suspend fun signIn(): Credential {
        /**
         * 16 random bytes become a 32-character lowercase hex string, two digits per byte; for
         * example, byte 0x0a gives "0a".
         */
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        /**
         * Turning off the authorized-accounts filter lets the user choose any Google account on
         * the device, not only ones already used with this app.
         */
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(BuildConfig.GOOGLE_WEB_CLIENT_ID)
            .setNonce(nonce)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val result = try {
            // Cancellation is a subclass of GetCredentialException, so it is caught first to get
            // its own message.
            CredentialManager.create(activity).getCredential(activity, request)
        } catch (e: GetCredentialCancellationException) {
            throw Exception(tr("已取消 Google 登录", "Google sign-in cancelled"), e)
        } catch (e: GetCredentialException) {
            // Uses the library's error message when one exists, and otherwise a generic failure
            // text.
            throw Exception(e.errorMessage?.toString() ?: tr("Google 登录失败", "Google sign-in failed"), e)
        }
        val credential = result.credential
        /**
         * Only a custom credential of the Google ID token type is turned into a token; any other
         * credential falls through to the generic failure.
         */
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            return Credential(GoogleIdTokenCredential.createFrom(credential.data).idToken, nonce)
        }
        throw Exception(tr("Google 登录失败", "Google sign-in failed"))
    }
}
