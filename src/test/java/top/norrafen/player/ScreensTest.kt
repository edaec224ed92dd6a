/*
 * Opens every activity of the app with sample data in place and writes a PNG of each window under
 * target/screens, relative to the working directory. Native graphics mode makes the drawing real,
 * and shot fails any screen whose picture has too few colours. open builds, shows and idles an
 * activity before shooting it.
 */
package top.norrafen.player

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import top.norrafen.player.TestHost.idle
import top.norrafen.player.data.PlaylistStore
import top.norrafen.player.lrc.LyricsCache
import top.norrafen.player.model.PlayQueue

/** Every screen opens; a PNG of each goes to target/screens/ to be looked at. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    private fun shot(name: String, view: View) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Samples every seventh pixel across and down; more than three distinct colours are
        // required, so a plain or nearly plain window fails.
        val colours = (0 until bitmap.height step 7).flatMap { y -> (0 until bitmap.width step 7).map { bitmap.getPixel(it, y) } }.toSet()
        assertTrue("$name shows nothing", colours.size > 3)
    }

    private fun <T : Activity> open(name: String, type: Class<T>, intent: Intent? = null): T {
        val activity = Robolectric.buildActivity(type, intent).setup().visible().get()
        // Idles five times, so work that posts further work has a chance to finish before the
        // shot.
        repeat(5) { idle() }
        shot(name, activity.window.decorView)
        return activity
    }

    @Test
    fun everyScreenOpens() {
        TestHost.agreePrivacy()
        val service = TestHost.playerService().get()
        service.repeatMode = 1
        val app = RuntimeEnvironment.getApplication()
        val songs = TestFolders.library()
        // Lyrics for the first song give the player and lyrics screens lines to draw.
        LyricsCache.save(app, songs[0], "[00:00.00]first line\n[00:10.00]second line", "")
        PlayQueue.songs = songs
        // A paused current song gives the player screens something to show.
        service.playSong(songs[0]); service.player.pause()
        // A playlist named Road holding songs[1], opened at the end through its id.
        val list = PlaylistStore.create(app, "Road")
        PlaylistStore.addSong(app, list.id, songs[1].id)

        val main = open("main", MainActivity::class.java)
        TestHost.page(main, 3); shot("main_folders", main.window.decorView)
        val player = open("player", PlayerActivity::class.java)
        player.findViewById<View>(R.id.btnCover).performClick(); idle()
        shot("add_cover", ShadowDialog.getLatestDialog().window!!.decorView)
        open("lyrics", LyricsActivity::class.java)
        open("settings", SettingsActivity::class.java)
        open("login", LoginActivity::class.java)
        open("privacy", PrivacyActivity::class.java)
        open("credit_history", CreditHistoryActivity::class.java)
        // These screens read what they show from intent extras: a song id, a folder name and a
        // playlist id.
        open("song_info", SongInfoActivity::class.java, Intent().putExtra("song_id", songs[0].id))
        open("folder", FolderDetailActivity::class.java, Intent().putExtra("folder_name", "Music"))
        open("playlist", PlaylistDetailActivity::class.java, Intent().putExtra("playlist_id", list.id))
    }
}
