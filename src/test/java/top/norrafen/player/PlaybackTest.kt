/*
 * Checks playback end to end. A song chosen in a folder plays through PlayerService, shows on the
 * mini player and in one media notification, answers a media controller's seek, and moves through
 * the shared PlayQueue. setUp empties PlayQueue.songs because the queue object keeps its state
 * from one test to the next.
 */
package top.norrafen.player

import android.app.NotificationManager
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSession
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.norrafen.player.TestHost.click
import top.norrafen.player.TestHost.page
import top.norrafen.player.TestHost.waitUntil
import top.norrafen.player.data.SongCache
import top.norrafen.player.model.PlayQueue

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private lateinit var service: PlayerService

    @Before
    fun setUp() {
        TestHost.agreePrivacy()
        service = TestHost.playerService().get()
        PlayQueue.songs = emptyList()
    }

    @Test
    fun folderSongPlaysThroughMiniPlayerAndNotification() {
        // Robolectric's audio output takes a whole song at once: repeat keeps the song on.
        service.repeatMode = 1
        TestFolders.library()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tapping Music on the folders page starts FolderDetailActivity, and that started intent
        // is used to build it.
        click(page(main, 3), "Music")
        val folder = Robolectric.buildActivity(FolderDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        click(folder.window.decorView, "Beta")
        waitUntil { service.player.isPlaying }
        assertEquals("Beta", service.current?.title)

        val mini = main.findViewById<View>(R.id.miniPlayer)
        waitUntil { mini.isShown && main.findViewById<TextView>(R.id.tvMiniTitle).text == "Beta" }
        waitUntil { main.findViewById<ProgressBar>(R.id.pbMini).progress > 0 }
        // On a playing song the mini play button pauses, so playWhenReady turns false.
        main.findViewById<View>(R.id.btnMiniPlay).performClick()
        waitUntil { !service.player.playWhenReady }

        // While paused, the middle action reads Play; single() also fails if more than one
        // notification is posted.
        val notification = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
            .allNotifications.single()
        assertEquals(listOf("Previous", "Play", "Next"), notification.actions.map { it.title.toString() })

        // A media controller such as the lock screen seeks within the song.
        val session = PlayerService::class.java.getDeclaredField("mediaSession")
            .apply { isAccessible = true }.get(service) as MediaSession
        // The private mediaSession field is read by reflection for its token, so a controller
        // connects like any outside client; buildAsync must finish before get() is called.
        val controller = MediaController.Builder(main, session.token).buildAsync()
        waitUntil { controller.isDone }
        controller.get().seekTo(5000)
        waitUntil { service.player.currentPosition == 5000L }
        controller.get().release()

        // Next from the mini player wraps from the last song to the first.
        main.findViewById<View>(R.id.btnMiniNext).performClick()
        // The queue runs Alpha, Beta, Gamma, so from Beta one next gives Gamma and a second wraps
        // to Alpha at index 0.
        assertEquals("Gamma", service.current?.title)
        main.findViewById<View>(R.id.btnMiniNext).performClick()
        assertEquals("Alpha", service.current?.title)
        assertEquals(0, PlayQueue.index)
    }

    @Test
    fun endedSongStartsNextAndUnknownDurationIsFilledIn() {
        // Each song's length is set to 0 ms, meaning unknown. When Alpha ends, Beta must start,
        // and the measured 1000 ms must then replace the 0 in both the saved cache and the live
        // queue.
        val songs = TestFolders.library(1.0).map { it.copy(durationMs = 0) }
        SongCache.save(RuntimeEnvironment.getApplication(), songs)
        PlayQueue.songs = songs
        PlayQueue.index = 0
        service.playSong(songs[0])
        waitUntil { service.current?.title == "Beta" }
        assertEquals(1000L, SongCache.load(RuntimeEnvironment.getApplication()).first { it.title == "Alpha" }.durationMs)
        assertEquals(1000L, PlayQueue.songs[0].durationMs)
    }
}
