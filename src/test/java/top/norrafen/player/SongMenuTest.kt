/*
 * Drives favourites, playlists, the song menu, song info and the MV export through the screens, as
 * a user would. setUp builds a three-song library (Alpha, Beta, Gamma, 30 s each) with TestFolders
 * and records the songs as recently played. It then builds one MainActivity, whose pager pages the
 * tests use by position: 0 for songs, 1 for playlists and 4 for favourites. menu opens a row's
 * popup, which TestHost.choose, pick and press then answer. The stores (PlaylistStore,
 * ExcludeStore, SongCache) and PlayQueue are read directly to check what each screen action saved.
 */
package top.norrafen.player

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import top.norrafen.player.TestHost.choose
import top.norrafen.player.TestHost.click
import top.norrafen.player.TestHost.page
import top.norrafen.player.TestHost.pick
import top.norrafen.player.TestHost.press
import top.norrafen.player.TestHost.texts
import top.norrafen.player.TestHost.waitUntil
import top.norrafen.player.data.ExcludeStore
import top.norrafen.player.data.PlaylistStore
import top.norrafen.player.data.RecentStore
import top.norrafen.player.data.SongCache
import top.norrafen.player.lrc.LyricsCache
import top.norrafen.player.model.PlayQueue
import top.norrafen.player.model.Song

/** Favourites, playlists, the song menu, song info and the MV export, from the screens. */
@RunWith(RobolectricTestRunner::class)
class SongMenuTest {
    /**
     * A getter, so each use reads the application Robolectric made for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: PlayerService
    private lateinit var songs: List<Song>
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        TestHost.agreePrivacy()
        service = TestHost.playerService().get()
        service.repeatMode = 1
        // The scan returns Alpha, Beta and Gamma in that order, so songs[0] is Alpha and songs[1]
        // is Beta.
        songs = TestFolders.library()
        PlayQueue.songs = emptyList()
        // Played earlier, so they are listed on the recent page.
        songs.reversed().forEach { RecentStore.record(it.id) }
        // Built after the library and the recent entries exist, so its first display already lists
        // them.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Opens the menu of the row titled [title] on the page at [position]. */
    private fun menu(position: Int, title: String) {
        // Climbs from the title text to the enclosing row card, which holds that row's "more"
        // button.
        var row: View = TestHost.find(page(main, position), title)!!
        while (row.id != R.id.rootCard) row = row.parent as View
        row.findViewById<View>(R.id.btnMore).performClick()
    }

    /**
     * The first EditText in the dialog shown last, which is the name field of the playlist
     * dialogs.
     */
    private fun dialogInput() = TestHost.findEdit(ShadowDialog.getLatestDialog().window!!.decorView)

    @Test
    fun favouriteFromSongMenuShowsOnFavouritesPage() {
        menu(0, "Beta")
        choose("Favorite")
        assertTrue("Beta" in texts(page(main, 4)))
        menu(4, "Beta")
        choose("Remove from favorites")
        assertFalse("Beta" in texts(page(main, 4)))
    }

    @Test
    fun songMenuPlaysQueuesShowsInfoAndRemoves() {
        menu(0, "Alpha")
        choose("Play")
        // Pausing keeps playback from moving on to the next song while the idle time in later
        // steps passes.
        service.player.pause()
        assertEquals("Alpha", service.current?.title)
        // "Play" on a row queues the whole list of the page in order, starting at that row.
        assertEquals(listOf("Alpha", "Beta", "Gamma"), PlayQueue.songs.map { it.title })

        menu(0, "Gamma")
        choose("Play next")
        // "Play next" moves Gamma to just after the current song: Alpha, Beta, Gamma becomes
        // Alpha, Gamma, Beta, and the index stays at Alpha (0).
        assertEquals(listOf("Alpha", "Gamma", "Beta"), PlayQueue.songs.map { it.title })
        assertEquals(0, PlayQueue.index)

        menu(0, "Beta")
        choose("Song info")
        val info = Robolectric.buildActivity(SongInfoActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitUntil { texts(info.window.decorView).contains("Location") }
        val rows = texts(info.window.decorView)
        // 00:30 is the 30 s default of TestFolders.library; Music/b.wav is Beta's path in the test
        // folder.
        for (expected in listOf("Artist", "Bob", "Album", "Duration", "00:30", "File size", "Folder", "Music", "Format", "WAV", "Music/b.wav"))
            assertTrue("$expected in $rows", expected in rows)

        menu(0, "Beta")
        choose("Remove from list")
        // Removal asks for confirmation first; only the positive button adds the URI to
        // ExcludeStore.
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(songs[1].uri in ExcludeStore.uris(app))
        assertFalse("Beta" in texts(page(main, 0)))
        // A later rescan leaves it out.
        SettingsActivity.libraryDirty = true
        // The dirty flag makes this new MainActivity rescan, so the rescan must skip the excluded
        // URI.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { SongCache.load(app).size == 2 }
        assertFalse(SongCache.load(app).any { it.title == "Beta" })
    }

    @Test
    fun playlistsAreMadeFilledPlayedAndEmptied() {
        val lists = page(main, 1)
        click(lists, "New playlist")
        // A name of only spaces is saved as the default "Playlist 1".
        dialogInput().setText("  ")
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue("Playlist 1" in texts(page(main, 1)))

        // The playlist's "more" button sits two levels above the name text.
        TestHost.find(page(main, 1), "Playlist 1")!!.let { (it.parent.parent as View).findViewById<View>(R.id.btnPlaylistMore).performClick() }
        choose("Rename")
        dialogInput().setText("")
        press(DialogInterface.BUTTON_POSITIVE)
        // An empty new name leaves the old name in place.
        assertEquals("Playlist 1", PlaylistStore.list(app).single().name)
        TestHost.find(page(main, 1), "Playlist 1")!!.let { (it.parent.parent as View).findViewById<View>(R.id.btnPlaylistMore).performClick() }
        choose("Rename")
        dialogInput().setText("Road")
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue("Road" in texts(page(main, 1)))

        // Adding Alpha twice to the only playlist (index 0) must keep one copy and show the
        // "Already in" toast.
        repeat(2) { menu(0, "Alpha"); choose("Add to playlist"); pick(0) }
        assertEquals("Already in \"Road\"", ShadowToast.getTextOfLatestToast())
        menu(0, "Gamma"); choose("Add to playlist"); pick(0)
        assertTrue("2 songs" in texts(page(main, 1)))

        click(page(main, 1), "Road")
        val detail = Robolectric.buildActivity(PlaylistDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(texts(detail.window.decorView).containsAll(listOf("Road", "Alpha", "Gamma")))
        click(detail.window.decorView, "Play all")
        service.player.pause()
        assertEquals("Alpha", service.current?.title)
        assertEquals(listOf("Alpha", "Gamma"), PlayQueue.songs.map { it.title })

        var row: View = TestHost.find(detail.window.decorView, "Gamma")!!
        while (row.id != R.id.rootCard) row = row.parent as View
        row.findViewById<View>(R.id.btnMore).performClick()
        choose("Remove from playlist")
        // Removing Gamma in the detail screen leaves only Alpha's id in the stored playlist.
        assertEquals(listOf(songs[0].id), PlaylistStore.list(app).single().songIds)

        TestHost.find(page(main, 1), "Road")!!.let { (it.parent.parent as View).findViewById<View>(R.id.btnPlaylistMore).performClick() }
        choose("Delete playlist")
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(PlaylistStore.list(app).isEmpty())
    }

    /** Plays [song], opens the player screen and exports its MV until a browser is started. */
    private fun exportMv(song: Song): PlayerActivity {
        PlayQueue.songs = listOf(song)
        // The service plays the song before the screen opens, so PlayerActivity finds it as the
        // current song.
        service.playSong(song); service.player.pause()
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        player.findViewById<View>(R.id.btnMore).performClick()
        choose("Export MV")
        // The export runs off the main thread; peek leaves the started intent in place for the
        // caller to take.
        waitUntil { shadowOf(player).peekNextStartedActivity() != null }
        return player
    }

    @Test
    fun mvExportWritesThePageAndOpensABrowser() {
        LyricsCache.save(app, songs[0], "[00:01.00]hello there", "")
        val player = exportMv(songs[0])
        val view = shadowOf(player).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The page is handed to the browser through the app's FileProvider, not as a plain file
        // path.
        assertEquals("top.norrafen.player.fileprovider", view.data!!.authority)
        // The page is written to cacheDir/mv, named after the song id.
        val page = java.io.File(app.cacheDir, "mv/jizura_${songs[0].id}.html").readText()
        assertTrue(page.contains("hello there") && page.contains("\"Alpha\"") && page.contains("\"Ann\""))
        // A small file is embedded as a base64 data URI, with the slash escaped as in a JSON
        // string.
        assertTrue(page.contains("data:audio\\/wav;base64,UklGR") && page.contains("loadAudioFile"))

        // Over 30 MB the audio is left out; the page says so and has its own "Load music" control.
        val large = songs[0].copy(size = 31L shl 20)
        // 31L shl 20 is 31 × 1 048 576 = 32 505 856 bytes, just over the limit; only the recorded
        // size changes, not the file.
        exportMv(large)
        val largePage = java.io.File(app.cacheDir, "mv/jizura_${large.id}.html").readText()
        assertFalse(largePage.contains("base64,"))
        assertTrue(largePage.contains("tap “Load music” on the page"))
        assertTrue(largePage.contains("Load music <input id=\"audioFile\" type=\"file\" accept=\"audio/*\">"))
        assertTrue(largePage.contains("J.uiApi.loadAudioFile(this.files[0], true)"))

        // No browser at all: a toast says so.
        shadowOf(app).checkActivities(true)
        // Reuses the player screen of the large export; with checkActivities on, starting an
        // activity that nothing resolves fails.
        player.findViewById<View>(R.id.btnMore).performClick()
        choose("Export MV")
        waitUntil { ShadowToast.getTextOfLatestToast() == "No browser available" }
    }
}
