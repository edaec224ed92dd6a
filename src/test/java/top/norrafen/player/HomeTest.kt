/*
 * Robolectric tests of the home screen: the privacy prompt, tabs and pages moving together, search
 * over the recent list, and the crash handler that App installs. Only the tab test accepts privacy
 * first, so the first test sees the prompt on both launches.
 */
package top.norrafen.player

import android.content.DialogInterface
import android.graphics.Typeface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import top.norrafen.player.TestHost.idle
import top.norrafen.player.TestHost.page
import top.norrafen.player.TestHost.texts
import top.norrafen.player.model.PlayQueue

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun privacyGateDeclineLeavesAndViewOpensPolicy() {
        // Declining must finish the activity; on a second launch, the neutral button must open the
        // privacy policy instead.
        val declined = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(declined.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        assertEquals(PrivacyActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun tabsAndPagesMoveTogetherSearchFiltersRecentIsNewestFirst() {
        TestHost.agreePrivacy()
        val service = TestHost.playerService().get()
        service.repeatMode = 1
        val songs = TestFolders.library()
        PlayQueue.songs = songs
        // Playing song 2 and then song 0 must list Alpha before Gamma on page 0, newest first.
        service.playSong(songs[2]); service.playSong(songs[0]); service.player.pause()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("Alpha", "Gamma"), texts(page(main, 0)).filter { it == "Alpha" || it == "Gamma" })

        val pager = main.findViewById<ViewPager2>(R.id.homePager)
        // A tab click moves the pager, and moving the pager bolds the matching tab; page 1 bolds
        // the playlist tab.
        main.findViewById<View>(R.id.tabFav).performClick(); idle()
        assertEquals(4, pager.currentItem)
        pager.setCurrentItem(1, false); idle()
        assertEquals(Typeface.BOLD, main.findViewById<TextView>(R.id.tabPlaylist).typeface?.style)

        main.findViewById<View>(R.id.btnSearch).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.searchRow).visibility)
        // Surrounding spaces and lower case must still match, so " gam " keeps Gamma and drops
        // Alpha.
        main.findViewById<EditText>(R.id.etSearch).setText(" gam ")
        val recent = texts(page(main, 0))
        assertTrue(recent.toString(), "Gamma" in recent && "Alpha" !in recent)
    }

    @Test
    fun crashIsReportedAndStillReachesThePreviousHandler() {
        val app = RuntimeEnvironment.getApplication() as App
        var previous: Throwable? = null
        // The handler set before App.onCreate acts as the previous handler. App must write
        // crash_last.txt and still pass the same exception on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> previous = e }
        app.onCreate()
        val boom = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
        assertTrue(File(app.getExternalFilesDir(null), "crash_last.txt").readText().contains("IllegalStateException: boom"))
        assertEquals(boom, previous)
    }
}
