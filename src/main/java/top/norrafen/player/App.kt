package top.norrafen.player

import android.app.Application
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date
import top.norrafen.player.api.TokenStore
import top.norrafen.player.data.FavoriteStore
import top.norrafen.player.data.RecentStore

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // I18n.init stores the application context first so later tr() calls read the app's
        // configured locale; before that, getLocale falls back to Locale.getDefault().
        I18n.init(this)
        TokenStore.init(this)
        FavoriteStore.init(this)
        RecentStore.init(this)
        installCrashHandler()
    }

    private fun installCrashHandler() {
        // The previous handler is captured before replacing it so it still runs after the report
        // is written, keeping the normal crash behaviour.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                val text = "时间: ${Date()}\n线程: ${thread.name}\n\n$sw"
                // Overwrites the file on every crash, so only the latest report is kept; any
                // failure while writing is swallowed so the chained handler below is still
                // reached.
                File(getExternalFilesDir(null), "crash_last.txt").writeText(text)
            } catch (e: Exception) {
            }
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
