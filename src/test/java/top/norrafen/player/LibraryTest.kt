/*
 * Drives the folder library from the main screen. The floating button opens the system tree
 * picker, the returned tree is stored and scanned into the song cache, and the folders page (page
 * 3) lists what was found. Each test starts with the privacy terms agreed and a player service
 * running, so MainActivity opens straight to home.
 */
package top.norrafen.player

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import top.norrafen.player.TestHost.click
import top.norrafen.player.TestHost.page
import top.norrafen.player.TestHost.texts
import top.norrafen.player.TestHost.waitUntil
import top.norrafen.player.data.FolderStore
import top.norrafen.player.data.SongCache

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @Before
    fun setUp() {
        TestHost.agreePrivacy()
        TestHost.playerService()
    }

    /**
     * Creates a tree with one song at its root and one in Sub, and answers the picker as the
     * system would, with read permission. It then waits until the scan has cached both songs, and
     * the stored folder list must hold only that tree's URI.
     */
    private fun addFolder(main: MainActivity) {
        val tree = TestFolders.create(mapOf(
            "a.wav" to Triple("Alpha", "Ann", 1.0),
            "Sub/b.wav" to Triple("Beta", "Bob", 1.0),
        ))
        main.findViewById<View>(R.id.btnFab).performClick()
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        waitUntil { SongCache.load(main).size == 2 }
        assertEquals(listOf(tree.toString()), FolderStore.uris(main))
    }

    @Test
    fun addedFolderIsScannedAndShownByFolder() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        addFolder(main)
        val folders = page(main, 3)
        // The root is expected to be listed as Music beside Sub; the page may still be filling,
        // hence the wait.
        waitUntil { texts(folders).containsAll(listOf("Music", "Sub")) }
        click(folders, "Sub")
        val open = shadowOf(main).nextStartedActivity
        val detail = Robolectric.buildActivity(FolderDetailActivity::class.java, open).setup().get()
        val shown = texts(detail.window.decorView)
        // Only Beta lies in Sub, so the detail shows it with a count of 1 and never the root's
        // Alpha.
        assertTrue(shown.toString(), "Beta" in shown && "1 songs" in shown && "Alpha" !in shown)
    }

    @Test
    fun secondLaunchShowsCacheAndLongPressClearsFolders() {
        addFolder(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // A second activity must show the cached folder at once, with no wait for a scan.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(texts(page(main, 3)).contains("Music"))

        // A long press asks for confirmation; accepting it clears both the stored folders and the
        // song cache, and the folders page falls back to its empty prompt.
        main.findViewById<View>(R.id.btnFab).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.idle()
        assertTrue(FolderStore.uris(main).isEmpty() && SongCache.load(main).isEmpty())
        assertTrue(texts(page(main, 3)).any { it.startsWith("No folders yet") })
    }
}
