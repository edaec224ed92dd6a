/*
 * Handles sign-in: the button checks the input, disables itself, runs the login call on the IO
 * dispatcher, then either opens MainActivity and closes this screen or re-enables the button and
 * shows the error. The button stays disabled until a failure, so only one request runs at a time.
 */
package top.norrafen.player

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.norrafen.player.api.Api
import top.norrafen.player.api.ApiException
import top.norrafen.player.databinding.ActivityLoginBinding
import top.norrafen.player.ui.applySystemBarInsets

/**
 * 登录界面，登录成功后进入主界面。
 */
class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If this returns true, creation stops before the layout is inflated, so binding stays
        // uninitialized.
        if (PrivacyGate.require(this)) return
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.applySystemBarInsets()

        binding.btnLogin.setOnClickListener {
            val user = binding.etUsername.text.toString().trim()
            val pass = binding.etPassword.text.toString()
            if (user.isEmpty() || pass.isEmpty()) {
                Toast.makeText(this, tr("请输入用户名和密码", "Please enter username and password"), Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            binding.btnLogin.isEnabled = false
            binding.tvLoginStatus.text = tr("登录中…", "Signing in…")
            lifecycleScope.launch {
                val err = withContext(Dispatchers.IO) {
                    // Null means success; only ApiException is turned into a message, and other
                    // exceptions are not caught here.
                    try { Api.login(user, pass); null } catch (e: ApiException) { e.message }
                }
                if (err == null) {
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    // Finishing removes the login screen, so Back from MainActivity does not
                    // return to it.
                    finish()
                } else {
                    binding.btnLogin.isEnabled = true
                    binding.tvLoginStatus.text = err
                }
            }
        }
    }
}
