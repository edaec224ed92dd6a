package top.norrafen.player

import android.content.ComponentName
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import top.norrafen.player.api.Api

/** What a device gives the app and Robolectric does not: the bound PlayerService and the API server. */
object TestHost {
    private var server: Process? = null

    /** Builds the real PlayerService and hands its binder to every bindService the app makes. */
    fun playerService(): ServiceController<PlayerService> {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildService(PlayerService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlayerService::class.java), controller.get().onBind(null)
        )
        return controller
    }

    /** Starts stubs/api_server.py on a free loopback port and points Api.baseUrl at it. */
    fun startApi() {
        val p = ProcessBuilder("python3", File("stubs/api_server.py").absolutePath, "--port", "0")
            .redirectErrorStream(true).start()
        server = p
        val line = p.inputStream.bufferedReader().readLine()
        Api.baseUrl = line.substringAfter("listening on ").trim()
    }

    fun stopApi() {
        server?.destroy()
        server = null
        Api.baseUrl = "http://127.0.0.1:9"
    }
}
