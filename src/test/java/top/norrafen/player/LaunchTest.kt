/*
 * Opens the main screen without agreeing to the privacy terms first, so the gate dialog must be
 * the latest dialog shown; pressing its positive button and running the main looper must leave the
 * home pager visible.
 */
package top.norrafen.player

import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun firstLaunchShowsPrivacyGateThenHome() {
        TestHost.playerService()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the queued main-thread work so the agreement reaches the pager before its
        // visibility is read.
        ShadowLooper.idleMainLooper()
        val activity = controller.get()
        val pager = activity.findViewById<View>(R.id.homePager)
        assertEquals(View.VISIBLE, pager.visibility)
    }
}
