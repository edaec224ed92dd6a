package top.norrafen.player

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import top.norrafen.player.api.Api

/**
 * The app's start on this host (see README): App and MainActivity under Robolectric, the privacy
 * gate agreed to, and a PNG of the screen written to the file named by -Dscreen (default
 * target/screen.png). -Dapi.baseUrl points the app at the API server. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        System.getProperty("api.baseUrl")?.takeIf { it.isNotBlank() }?.let { Api.baseUrl = it }
        TestHost.playerService()
        TestHost.withoutCredentialService()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
        val root = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("screen")?.takeIf { it.isNotBlank() } ?: "target/screen.png")
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to ${out.absolutePath}")
    }
}
