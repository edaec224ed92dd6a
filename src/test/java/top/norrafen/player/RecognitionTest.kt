/*
 * Tests lyric recognition and cover picking from PlayerActivity while TestHost's API server runs;
 * the server is stopped after each test. open puts the library in the queue, plays the chosen song
 * and pauses it before building the screen. recognize goes through the more menu and waits for the
 * confirmation dialog, whose text dialogText collects. Credits are read back from TokenStore once
 * the server has answered.
 */
package top.norrafen.player

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.After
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
import top.norrafen.player.TestHost.press
import top.norrafen.player.TestHost.texts
import top.norrafen.player.TestHost.waitUntil
import top.norrafen.player.api.Api
import top.norrafen.player.api.TokenStore
import top.norrafen.player.data.CoverStore
import top.norrafen.player.lrc.LyricsCache
import top.norrafen.player.model.PlayQueue
import top.norrafen.player.model.Song

/** PlayerActivity's cover pick and lyric recognition, against the API server stand-in. */
@RunWith(RobolectricTestRunner::class)
class RecognitionTest {
    /**
     * A getter, so each use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: PlayerService
    private lateinit var songs: List<Song>

    @Before
    fun setUp() {
        TestHost.agreePrivacy()
        TestHost.startApi()
        service = TestHost.playerService().get()
        songs = TestFolders.library()
        service.repeatMode = 1
    }

    @After
    fun tearDown() = TestHost.stopApi()

    private fun open(song: Song): PlayerActivity {
        PlayQueue.songs = songs
        PlayQueue.index = songs.indexOf(song)
        service.playSong(song); service.player.pause()
        return Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
    }

    private fun recognize(player: PlayerActivity) {
        player.findViewById<View>(R.id.btnMore).performClick()
        choose("Recognize lyrics")
        waitUntil { dialogText().contains("Recognize lyrics") }
    }

    /**
     * Joins every text in the latest dialog's window, or gives an empty string when no dialog has
     * been shown.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog()?.let { texts(it.window!!.decorView).joinToString("\n") } ?: ""

    @Test
    fun recognitionChargesCachesAndReusesTheSameAudio() {
        // The demo account starts with 10 credits, as the 9 left after one charge shows.
        Api.login("demo", "demo123")
        val player = open(songs[0])
        recognize(player)
        // The audio is 30 s, so one started minute costs 1 credit.
        assertTrue(dialogText(), dialogText().contains("Estimated cost: 1 credits"))
        press(DialogInterface.BUTTON_POSITIVE)
        waitUntil { LyricsCache.load(app, songs[0]) != null }
        waitUntil { ShadowToast.getTextOfLatestToast() == "Done (1 credits used, 9 left)" }
        assertEquals(9, TokenStore.credits)
        assertTrue(LyricsCache.load(app, songs[0])!!.first.contains("Alpha part 1"))

        // The same audio under another song: filled from the content-hash cache, no charge.
        val copy = songs[1].copy(id = 77, uri = songs[0].uri)
        // The copy shares the first song's URI, and so its audio, under a new id; it joins the
        // queue songs so open can find its index.
        songs = songs + copy
        val other = open(copy)
        other.findViewById<View>(R.id.btnMore).performClick()
        choose("Recognize lyrics")
        waitUntil { LyricsCache.load(app, copy) != null }
        assertEquals(9, TokenStore.credits)
        // With the lyrics filled in, the status line is hidden.
        assertEquals(View.GONE, other.findViewById<View>(R.id.tvStatus).visibility)
    }

    @Test
    fun recognitionErrorsAreHandled() {
        Api.login("demo", "demo123")
        // 409: the song's recorded length (90 s, 2 credits) differs from the audio's (30 s).
        val wrong = songs[0].copy(durationMs = 90_000)
        songs = listOf(wrong) + songs.drop(1)
        val player = open(wrong)
        recognize(player)
        press(DialogInterface.BUTTON_POSITIVE)
        // The dialog returns with the cost the server measured: 30 s is one started minute, so 1
        // credit, against the 2 that the 90 s length claimed.
        waitUntil { dialogText().contains("server-measured") }
        assertTrue(dialogText(), dialogText().contains("Cost based on server-measured duration: 1 credits"))
        assertTrue(dialogText(), dialogText().contains("30.0 seconds"))

        // 402: the balance was spent elsewhere after the confirmation opened.
        repeat(5) { Api.generateCover("x", "8*8") }
        // The five cover generations spend the server balance while the local count is set back to
        // 10, so the client still sends the upload and the server answers 402.
        TokenStore.credits = 10
        // Accepts the corrected cost, which the server now refuses.
        press(DialogInterface.BUTTON_POSITIVE)
        waitUntil { dialogText().contains("Link Google account") }
        // Dismissed so the next song's recognition opens its own dialog.
        ShadowDialog.getLatestDialog().dismiss()

        // 401: the account is gone by the time of the upload: back to local mode.
        Api.login("broke", "broke123")
        player.findViewById<View>(R.id.btnNext).performClick(); service.player.pause()
        recognize(player)
        // The account is deleted after the confirmation opens and before it is accepted, so the
        // upload meets a 401 and the app must log out.
        Api.deleteAccount()
        press(DialogInterface.BUTTON_POSITIVE)
        waitUntil { player.findViewById<TextView>(R.id.tvStatus).text.startsWith("Local mode restored") }
        assertFalse(TokenStore.loggedIn)
    }

    @Test
    fun pickedImageBecomesTheCover() {
        val player = open(songs[0])
        player.findViewById<View>(R.id.btnCover).performClick()
        // Local image starts a content picker; the first answer points at a file that does not
        // exist in the cache directory.
        TestHost.click(ShadowDialog.getLatestDialog().window!!.decorView, "Local image")
        val request = shadowOf(player).nextStartedActivityForResult
        shadowOf(player).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "missing.png"))))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Failed to read image" }
        // A failed read must store no cover.
        assertFalse(CoverStore.exists(app, songs[0].id))

        // A three-byte file: the saved cover must hold exactly these bytes as they were written.
        val image = File(app.cacheDir, "cover.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        player.findViewById<View>(R.id.btnCover).performClick()
        TestHost.click(ShadowDialog.getLatestDialog().window!!.decorView, "Local image")
        val again = shadowOf(player).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, again.intent.action)
        shadowOf(player).receiveResult(again.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // The disc label hides once a cover is shown.
        waitUntil { player.findViewById<View>(R.id.discLabel).visibility == View.GONE }
        waitUntil { ShadowToast.getTextOfLatestToast() == "Cover updated" }
        assertTrue(CoverStore.file(app, songs[0].id).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
    }
}
