package top.norrafen.player

import android.content.ComponentName
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.TimeUnit
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import top.norrafen.player.api.Api

/** What a device gives the app and Robolectric does not: the bound PlayerService and the API server. */
object TestHost {
    private var server: Process? = null
    private var service: ServiceController<PlayerService>? = null

    /** Builds the real PlayerService and hands its binder to every bindService the app makes. */
    fun playerService(): ServiceController<PlayerService> {
        val app = RuntimeEnvironment.getApplication()
        // The media session of an earlier test's service must be released first, and the app's
        // process-wide state starts anew, as in a new process.
        runCatching { service?.destroy() }
        top.norrafen.player.model.PlayQueue.songs = emptyList()
        top.norrafen.player.model.PlayQueue.index = 0
        SettingsActivity.libraryDirty = false
        val controller = Robolectric.buildService(PlayerService::class.java).create()
        service = controller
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

    /**
     * Robolectric's framework credential service never answers; without it, androidx.credentials
     * fails at once, as on a device without a credential provider.
     */
    fun withoutCredentialService() =
        org.robolectric.shadows.ShadowServiceManager.setServiceAvailability("credential", false)

    /** The user agreed to the privacy policy on an earlier launch. */
    fun agreePrivacy() {
        RuntimeEnvironment.getApplication().getSharedPreferences("feige_privacy", Context.MODE_PRIVATE)
            .edit().putInt("agreed_version", 1).commit()
    }

    /** Lets [ms] of time pass on the main looper (and so on the player's clock). */
    fun idle(ms: Long = 100) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }

    /** Lets time pass until [done] holds, for work that runs on other threads; fails after ~20 s. */
    fun waitUntil(done: () -> Boolean) {
        repeat(400) { if (done()) return; idle(50) }
        throw AssertionError("condition not reached")
    }

    /** Every text shown in [view]'s subtree, in order. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The shown view whose text is [text], in [view]'s subtree. */
    fun find(view: View, text: String): View? = when {
        view is TextView && view.isShown && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Clicks the nearest clickable view holding [text]. */
    fun click(root: View, text: String) {
        var v: View? = find(root, text) ?: throw AssertionError("no \"$text\" in ${texts(root)}")
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
        idle()
    }

    /** The home page at pager [position], shown. */
    fun page(main: MainActivity, position: Int): View {
        val pager = main.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.homePager)
        pager.setCurrentItem(position, false)
        idle()
        val list = pager.getChildAt(0) as androidx.recyclerview.widget.RecyclerView
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun findEdit(view: View): android.widget.EditText = when (view) {
        is android.widget.EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOf { runCatching { findEdit(view.getChildAt(it)) }.getOrNull() }
        else -> throw NoSuchElementException()
    }

    fun findTabs(view: View): com.google.android.material.tabs.TabLayout = when (view) {
        is com.google.android.material.tabs.TabLayout -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOf { runCatching { findTabs(view.getChildAt(it)) }.getOrNull() }
        else -> throw NoSuchElementException()
    }

    /** Picks [title] in the popup menu shown last. */
    fun choose(title: String) {
        val popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()
        val menu = popup.menu
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title.toString() == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        idle()
    }

    /** Picks item [index] in the list of the dialog shown last. */
    fun pick(index: Int) {
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.listView.performItemClick(null, index, index.toLong())
        idle()
    }

    /** Presses [button] of the dialog shown last. */
    fun press(button: Int) {
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(button).performClick()
        idle()
    }

    fun stopApi() {
        server?.destroy()
        server = null
        Api.baseUrl = "http://127.0.0.1:9"
    }
}
