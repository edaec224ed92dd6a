/*
 * Drives SettingsActivity through sign-in failure, folder removal, the zip export, the privacy
 * page and the language switch. Each test starts with the privacy terms agreed and a player
 * service running. dialog() gives the latest dialog's window, or a blank view when there is none,
 * so text lookups find nothing instead of failing.
 */
package top.norrafen.player

import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import java.io.File
import java.util.zip.ZipFile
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
import top.norrafen.player.TestHost.idle
import top.norrafen.player.TestHost.pick
import top.norrafen.player.TestHost.press
import top.norrafen.player.TestHost.texts
import top.norrafen.player.TestHost.waitUntil
import top.norrafen.player.api.TokenStore
import top.norrafen.player.data.CoverStore
import top.norrafen.player.data.FolderStore
import top.norrafen.player.data.SongCache
import top.norrafen.player.lrc.LyricsCache
import top.norrafen.player.model.PlayQueue

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestHost.agreePrivacy()
        TestHost.playerService()
    }

    private fun dialog(): View = ShadowDialog.getLatestDialog()?.window?.decorView ?: View(app)

    @Test
    fun googleSignInEndsAtTheLibraryFailure() {
        // With no credential service available, sign-in cannot go through, and the library's own
        // error must reach the user as a toast.
        TestHost.withoutCredentialService()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Runs twice, so a second attempt after a failure fails the same way; the toast count is
        // reset each time so the wait sees a new toast.
        repeat(2) {
            ShadowToast.reset()
            settings.findViewById<View>(R.id.btnGoogle).performClick()
            press(DialogInterface.BUTTON_POSITIVE)
            waitUntil { ShadowToast.shownToastCount() > 0 }
            assertTrue(ShadowToast.getTextOfLatestToast().contains("no provider dependencies found"))
            assertFalse(TokenStore.loggedIn)
        }
    }

    @Test
    fun removedFolderLeavesCacheAndQueueAndRescans() {
        val songs = TestFolders.library()
        PlayQueue.songs = songs
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.btnFolders).performClick()
        idle()
        assertTrue(texts(dialog()).contains("Music"))
        // Selects the first entry, Music, and confirms its removal.
        pick(0)
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(FolderStore.uris(app).isEmpty())
        // Removing the only folder empties the song cache and the play queue and marks the library
        // dirty.
        assertTrue(SongCache.load(app).isEmpty() && PlayQueue.songs.isEmpty())
        assertTrue(SettingsActivity.libraryDirty)
        // Opening the main screen must consume the dirty flag.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(SettingsActivity.libraryDirty)
    }

    @Test
    fun exportZipHoldsLyricsCoversAndSongList() {
        val songs = TestFolders.library()
        LyricsCache.save(app, songs[0], "[00:01.00]hello", "[00:01.00]he[00:01.50]llo")
        CoverStore.save(app, songs[1], byteArrayOf(9, 9))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // This button writes the export and shows a dialog with "Saved to:" followed by the file
        // path on the next line, hence lines()[1].
        settings.findViewById<View>(R.id.btnStoragePerm).performClick()
        waitUntil { texts(dialog()).any { it.startsWith("Saved to:") } }
        val path = texts(dialog()).first { it.startsWith("Saved to:") }.lines()[1]
        ZipFile(File(path)).use { zip ->
            val names = zip.entries().toList().map { it.name }.toSet()
            // One line and one word lyric file for songs[0], one cover for songs[1], the song
            // list, and nothing else.
            assertEquals(setOf("lyrics/${songs[0].id}.line.lrc", "lyrics/${songs[0].id}.word.lrc",
                "covers/${songs[1].id}.jpg", "songs.json"), names)
            val list = zip.getInputStream(zip.getEntry("songs.json")).reader().readText()
            // The song list is JSON that writes / as \/, so the URI is matched in that escaped
            // form.
            assertTrue(list, list.contains("Alpha") && list.contains("Bob") && list.contains(songs[1].uri.replace("/", "\\/")))
        }
    }

    @Test
    fun languageSwitchAndPrivacyPage() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.btnPrivacy).performClick()
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        assertEquals("file:///android_asset/privacy.html",
            shadowOf(privacy.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // The asset itself is read to check that the page says audio is never uploaded.
        assertTrue(app.assets.open("privacy.html").reader().readText().contains("never uploads any audio"))

        settings.findViewById<View>(R.id.btnLanguage).performClick()
        // The fifth entry of the language list sets the app locale to ja.
        pick(4)
        assertEquals("ja", androidx.appcompat.app.AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // The system then applies the app's locale to its configuration, as a device does.
        RuntimeEnvironment.setQualifiers("+ja")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Under ja, tr must return the Japanese string given for this text.
        assertEquals("再生", tr("播放", "Play"))
        // The home page's empty prompt is matched on the first four characters of its Japanese
        // text from Ja.map.
        assertTrue(texts(TestHost.page(main, 0)).toString(), texts(TestHost.page(main, 0)).any { it.startsWith(
            top.norrafen.player.i18n.Ja.map["No recently played songs yet\nPlay a song and it will show up here"]!!.take(4)) })
    }
}
