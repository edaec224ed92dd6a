/*
 * Robolectric tests that drive the account, credits, update and online-music flows against the API
 * that TestHost starts before each test and stops after it. Each test accepts the privacy prompt
 * first and starts with an empty play queue. The default locale is set back to US afterwards
 * because one test changes it. The checks look at visible texts, toasts, started activities and
 * stores such as TokenStore, CoverStore and FavoriteStore.
 */
package top.norrafen.player

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import top.norrafen.player.TestHost.press
import top.norrafen.player.TestHost.texts
import top.norrafen.player.TestHost.waitUntil
import top.norrafen.player.api.Api
import top.norrafen.player.api.ApiException
import top.norrafen.player.api.TokenStore
import top.norrafen.player.billing.CreditStoreActivity
import top.norrafen.player.data.CoverStore
import top.norrafen.player.data.FavoriteStore
import top.norrafen.player.data.RecentStore
import top.norrafen.player.lrc.LrcParser
import top.norrafen.player.lrc.LyricsCache
import top.norrafen.player.model.PlayQueue

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestHost.agreePrivacy()
        TestHost.startApi()
        PlayQueue.songs = emptyList()
    }

    @After
    fun tearDown() {
        TestHost.stopApi()
        Locale.setDefault(Locale.US)
    }

    /**
     * Joins all texts of the latest dialog's window one per line, so a single contains check can
     * cover the title, message and buttons.
     */
    private fun dialogText(): String {
        return texts(ShadowDialog.getLatestDialog().window!!.decorView).joinToString("\n")
    }

    @Test
    fun legacyLoginChecksTheAccount() {
        // Checks three cases in order. Empty fields give a toast. A wrong password shows the
        // status text and stays logged out. The right password logs in, finishes the screen and
        // opens MainActivity.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val button = login.findViewById<View>(R.id.btnLogin)
        button.performClick()
        assertEquals("Please enter username and password", ShadowToast.getTextOfLatestToast())

        login.findViewById<EditText>(R.id.etUsername).setText("demo")
        login.findViewById<EditText>(R.id.etPassword).setText("wrong")
        button.performClick()
        waitUntil { login.findViewById<TextView>(R.id.tvLoginStatus).text == "Wrong username or password" }
        assertFalse(TokenStore.loggedIn)

        login.findViewById<EditText>(R.id.etPassword).setText("demo123")
        button.performClick()
        waitUntil { login.isFinishing }
        assertTrue(TokenStore.loggedIn)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsShowsAccountCreditsHistoryAndLogsOut() {
        Api.login("demo", "demo123")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        waitUntil { texts(settings.window.decorView).containsAll(listOf("@demo", "Credits 10")) }

        // Spent elsewhere (another device): a tap on the credits refreshes them from the server.
        Api.generateCover("sea", "8*8")
        // generateCover costs 2 credits on the server here. Setting the local balance back to 10
        // means only a refresh from the server can show 8.
        TokenStore.credits = 10
        settings.findViewById<View>(R.id.tvCredits).performClick()
        waitUntil { settings.findViewById<TextView>(R.id.tvCredits).text == "Credits 8" }

        settings.findViewById<View>(R.id.btnCreditHistory).performClick()
        // The history screen is built from the intent that settings started, so it opens the same
        // way the app would open it.
        val history = Robolectric.buildActivity(CreditHistoryActivity::class.java,
            shadowOf(settings).nextStartedActivity).setup().get()
        waitUntil { "-2" in texts(history.window.decorView) }
        val shown = texts(history.window.decorView)
        assertTrue(shown.toString(), "sea" in shown && "+10" in shown && "Balance: 8" in shown)
        // At least one entry must show a time, either as month-day hour:minute or as four digits.
        assertTrue(shown.toString(), shown.any { Regex("""\d{2}-\d{2} \d{2}:\d{2}|\d{4}""").containsMatchIn(it) })

        settings.findViewById<View>(R.id.btnLogout).performClick()
        // Logout waits for the confirmation dialog's positive button. After it, the token is gone
        // and MainActivity is started.
        press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(TokenStore.loggedIn)
        assertEquals(MainActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun deleteAccountRemovesItOnTheServer() {
        Api.login("demo", "demo123")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.btnDeleteAccount).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        waitUntil { !TokenStore.loggedIn }
        // A new login with the same credentials must get 401, which shows the account is gone on
        // the server and not just the local token.
        val refused = runCatching { Api.login("demo", "demo123") }.exceptionOrNull() as ApiException
        assertEquals(401, refused.status)
    }

    @Test
    fun updateDialogOnlyForNewerVersion() {
        TestHost.playerService()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // On the first launch the server reports a newer version, 1.2.0, whose notes mention
        // faster scanning.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(dialogText(), dialogText().contains("Update available 1.2.0"))
        assertTrue(dialogText().contains("Faster scanning"))

        ShadowDialog.reset()
        // With the API stopped, no dialog may appear even after ten idle passes.
        TestHost.stopApi()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        repeat(10) { idle() }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun onlineSongsPlayWithLyricsAndCover() {
        // A device locale with other digits leaves the lyrics' time stamps readable.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        val service = TestHost.playerService().get()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { PlayQueue.songs.size == 2 }
        val song = PlayQueue.songs[0]
        assertEquals("Morning Tone", song.title)
        service.repeatMode = 1

        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        waitUntil { service.player.currentMediaItem != null }
        // Playback must come from a file in the app's files directory. The cached line lyrics must
        // parse, and the cover and recent list must be filled in.
        assertTrue(service.player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/files/song_101.wav"))
        assertTrue(LrcParser.parseLine(LyricsCache.load(app, song)!!.first).any { it.second.contains("Morning Tone part 1") })
        assertTrue(CoverStore.exists(app, song.id))
        assertTrue(song.id in RecentStore.ids())

        player.findViewById<View>(R.id.btnFavorite).performClick()
        assertTrue(FavoriteStore.isFavorite(song.id))
        player.finish()
        val resumed = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // After MainActivity is reopened, the song must show on page 4 (favorites) and on page 0.
        waitUntil { "Morning Tone(LRC)" in texts(TestHost.page(resumed, 4)) }
        assertTrue("Morning Tone(LRC)" in texts(TestHost.page(resumed, 0)))
    }

    @Test
    fun cloudCoverChargesAndShowsTheCover() {
        val service = TestHost.playerService().get()
        val songs = TestFolders.library()
        PlayQueue.songs = songs
        PlayQueue.index = 0
        service.repeatMode = 1
        service.playSong(songs[0]); service.player.pause()
        Api.login("broke", "broke123")
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()

        // Too few credits on the server (the local balance is stale): its 402 opens top-up,
        // which first asks to link Google.
        player.findViewById<View>(R.id.btnCover).performClick()
        TestHost.click((ShadowDialog.getLatestDialog()).window!!.decorView, "Generate")
        waitUntil { dialogText().contains("Generate cover") }
        // Setting the local credits to 10 just before confirming lets the client try the charge,
        // so it is the server's refusal that opens top-up.
        TokenStore.credits = 10
        press(DialogInterface.BUTTON_POSITIVE)
        waitUntil { dialogText().contains("Link Google account") }
        assertTrue(dialogText(), dialogText().contains("Link Google account"))
        // A refused charge must not leave a cover behind.
        assertFalse(CoverStore.exists(app, songs[0].id))

        // The same flow with the funded demo account must save the cover, leave 8 credits and hide
        // the disc label once the cover shows.
        Api.login("demo", "demo123")
        player.findViewById<View>(R.id.btnCover).performClick()
        TestHost.click((ShadowDialog.getLatestDialog()).window!!.decorView, "Generate")
        waitUntil { dialogText().contains("Generate cover") }
        press(DialogInterface.BUTTON_POSITIVE)
        waitUntil { CoverStore.exists(app, songs[0].id) }
        assertEquals(8, TokenStore.credits)
        waitUntil { player.findViewById<View>(R.id.discLabel).visibility == View.GONE }
    }

    @Test
    fun creditStoreSaysGooglePlayIsMissing() {
        Api.login("demo", "demo123")
        val store = Robolectric.buildActivity(CreditStoreActivity::class.java).setup().get()
        // After the loading text is gone, the balance must be shown and no text containing "
        // credits · " may appear.
        waitUntil { texts(store.window.decorView).none { it == "Loading Play products…" } }
        val shown = texts(store.window.decorView)
        assertTrue(shown.toString(), "Balance: 10 credits" in shown)
        assertFalse(shown.toString(), shown.any { it.contains(" credits · ") })
    }
}
