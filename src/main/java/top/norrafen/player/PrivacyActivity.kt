/*
 * Shows the bundled privacy page from app assets in a WebView with JavaScript turned off, under a
 * back button that closes the screen; the WebView background uses the app's p_bg color.
 */
package top.norrafen.player

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import top.norrafen.player.databinding.ActivityPrivacyBinding
import top.norrafen.player.ui.applySystemBarInsets

class PrivacyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityPrivacyBinding.inflate(layoutInflater)
        setContentView(b.root)
        applySystemBarInsets(b.root)
        b.btnBack.setOnClickListener { finish() }
        b.webView.setBackgroundColor(getColor(R.color.p_bg))
        b.webView.settings.javaScriptEnabled = false
        b.webView.loadUrl("file:///android_asset/privacy.html")
    }
}
