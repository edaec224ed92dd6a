/*
 * Tests the Settings SMB feature against a Samba server that a shell script starts once for the
 * class, reached on loopback port 4445. smbDialog opens the SMB dialog and fills its text fields
 * by their position in the layout. testConnection uses that dialog to press "Test connection" and
 * returns the toast it shows. The second test follows a saved share step by step: saving marks the
 * library dirty, a new MainActivity rescans it, the folder page lists it, playback and song info
 * use it, and "Clear config" empties the share page again.
 */
package top.norrafen.player

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import top.norrafen.player.TestHost.click
import top.norrafen.player.TestHost.page
import top.norrafen.player.TestHost.texts
import top.norrafen.player.TestHost.waitUntil
import top.norrafen.player.data.SongCache
import top.norrafen.player.model.PlayQueue

/** The computer share, against Debian's Samba started by stubs/smb/start.sh. */
@RunWith(RobolectricTestRunner::class)
class SmbTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startSamba() {
            // inheritIO puts the script's output in the test log; asserting a zero exit status
            // stops the class before any test runs against a server that failed to start.
            val p = ProcessBuilder("bash", "stubs/smb/start.sh").inheritIO().start()
            assertEquals(0, p.waitFor())
        }
    }

    private lateinit var service: PlayerService

    @Before
    fun setUp() {
        TestHost.agreePrivacy()
        service = TestHost.playerService().get()
        service.repeatMode = 1
        // Clears any queue left by an earlier test so only songs started here are checked.
        PlayQueue.songs = emptyList()
    }

    /**
     * Walks the tree depth-first in child order, so each EditText's index follows its place in the
     * layout; smbDialog's indices rely on this.
     */
    private fun fields(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Opens Settings' SMB dialog with [host], [share] and the share's account typed in. */
    private fun smbDialog(settings: SettingsActivity, host: String, share: String): AlertDialog {
        settings.findViewById<View>(R.id.btnSmb).performClick()
        TestHost.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The third field (index 2) is left untouched; only host, share and the two account fields
        // are filled.
        val f = fields(dialog.window!!.decorView)
        f[0].setText(host)
        f[1].setText(share)
        f[3].setText("feige")
        f[4].setText("feige123")
        return dialog
    }

    private fun testConnection(settings: SettingsActivity, host: String, share: String): String {
        // Resetting first makes the toast-count wait below end only on a toast from this call.
        ShadowToast.reset()
        click(smbDialog(settings, host, share).window!!.decorView, "Test connection")
        waitUntil { ShadowToast.shownToastCount() > 0 }
        // Dismissed so that the next call's getLatestDialog returns the newly opened dialog and
        // not this one.
        ShadowDialog.getLatestDialog().dismiss()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun testConnectionTellsRightFromWrong() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("Connected", testConnection(settings, "127.0.0.1:4445", "music"))
        // The server is reachable but has no share by this name, so only the start of the message
        // is fixed.
        assertTrue(testConnection(settings, "127.0.0.1:4445", "nothing").startsWith("Connection failed"))
        // An empty host yields the input message instead of a connection attempt's result.
        assertEquals("Please enter IP and share name", testConnection(settings, "", "music"))
    }

    @Test
    fun savedShareIsScannedPlayedAndCleared() {
        val app = RuntimeEnvironment.getApplication()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        smbDialog(settings, "127.0.0.1:4445", "music").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button saves the share and sets libraryDirty, which the next MainActivity
        // reads to rescan.
        assertTrue(SettingsActivity.libraryDirty)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The share holds three songs: two under Rock and one under Jazz, listed as folders on
        // page 2.
        waitUntil { SongCache.load(app).size == 3 }
        waitUntil { texts(page(main, 2)).containsAll(listOf("Rock", "2 songs", "Jazz", "1 songs")) }
        click(page(main, 2), "Rock")
        // The click on Rock started FolderDetailActivity; its intent is taken from MainActivity's
        // shadow and built here.
        val folder = Robolectric.buildActivity(FolderDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(texts(folder.window.decorView).containsAll(listOf("Thunder", "Stone")))

        click(folder.window.decorView, "Thunder")
        // The wait ends once the cached Thunder entry holds 20 000 ms, which happens only after
        // playback has reached the file.
        waitUntil { SongCache.load(app).first { it.title == "Thunder" }.durationMs == 20_000L }
        assertEquals("Thunder", service.current?.title)

        val thunder = SongCache.load(app).first { it.title == "Thunder" }
        val info = Robolectric.buildActivity(SongInfoActivity::class.java,
            android.content.Intent().putExtra("song_id", thunder.id)).setup().get()
        // The location is built from host:port, share, folder and file name.
        assertTrue(texts(info.window.decorView).contains("smb://127.0.0.1:4445/music/Rock/Thunder.wav"))

        val saved = smbDialog(settings, "", "").window!!.decorView
        // The fifth field, the second of the account fields, must hide what is typed.
        assertTrue(fields(saved)[4].transformationMethod is android.text.method.PasswordTransformationMethod)
        click(saved, "Clear config")
        val after = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { texts(page(after, 2)).any { it.startsWith("No computer music yet") } }
        assertFalse("Rock" in texts(page(after, 2)))
    }
}
