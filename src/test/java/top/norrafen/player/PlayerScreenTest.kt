/*
 * Exercises PlayerActivity, LyricsActivity and LyricsView against a running PlayerService, with a
 * three-song queue (Alpha, Beta, Gamma) set up fresh before each test and repeat mode 1 on. Native
 * graphics mode makes views draw real pixels, so render can tell one lyric mode, or an empty view,
 * from another by comparing bitmaps. The helpers feed cached lyrics, tap a view's centre and read
 * which drawable resource an image button shows.
 */
package top.norrafen.player

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import top.norrafen.player.TestHost.choose
import top.norrafen.player.TestHost.idle
import top.norrafen.player.data.FavoriteStore
import top.norrafen.player.lrc.LyricsCache
import top.norrafen.player.model.PlayQueue
import top.norrafen.player.model.Song
import top.norrafen.player.ui.LyricsView

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerScreenTest {
    private lateinit var service: PlayerService
    private lateinit var songs: List<Song>

    @Before
    fun setUp() {
        service = TestHost.playerService().get()
        songs = TestFolders.library()
        PlayQueue.songs = songs
        PlayQueue.index = 0
        // Mode 1 is the one shown with ic_repeat_one below.
        service.repeatMode = 1
    }

    // Robolectric's audio output takes a whole song at once, so songs here repeat instead of
    // ending, and a started song is paused before time passes, to hold it still.
    private fun hold() = service.player.pause()

    /**
     * Reads the resource id the ImageView's drawable was made from, so icon state is checked
     * without comparing pixels.
     */
    private fun icon(view: View) = shadowOf((view as android.widget.ImageView).drawable).createdFromResId

    /**
     * Saves line lyrics starting at 0.0, 0.4 and 0.8 s, and word lyrics that split each line into
     * two timed parts, so a position such as 0.5 s falls inside the second line.
     */
    private fun lyricsFor(song: Song) = LyricsCache.save(RuntimeEnvironment.getApplication(), song,
        "[00:00.00]first\n[00:00.40]second\n[00:00.80]third",
        "[00:00.00]fi[00:00.20]rst\n[00:00.40]sec[00:00.60]ond\n[00:00.80]thi[00:00.90]rd")

    /**
     * Sends a down and an up at the centre with the same timestamps straight to onTouchEvent, so
     * the view's own touch handling sees a press with no movement.
     */
    private fun tapCenter(view: View) {
        val t = SystemClock.uptimeMillis()
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.width / 2f, view.height / 2f, 0))
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, view.width / 2f, view.height / 2f, 0))
    }

    /**
     * Draws the view into a bitmap of its own size; an unlaid-out view has zero width, and
     * createBitmap rejects that.
     */
    private fun render(view: View) = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        .also { view.draw(Canvas(it)) }

    @Test
    fun playerControlsDriveTheService() {
        // The song is paused as soon as it starts, so the screen opens on the play icon.
        service.playSong(songs[0]); hold()
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        assertEquals("Alpha", player.findViewById<TextView>(R.id.tvTitle).text)
        val play = player.findViewById<View>(R.id.btnPlay)
        assertEquals(R.drawable.ic_play, icon(play))
        play.performClick()
        assertTrue(service.player.playWhenReady)
        // idle lets the activity update the icon before it is read.
        play.performClick(); idle()
        assertFalse(service.player.playWhenReady)
        assertEquals(R.drawable.ic_play, icon(play))

        // Calls the seek bar's listener directly with fromUser true, as a drag would, and expects
        // a seek to that value in ms.
        shadowOf(player.findViewById<SeekBar>(R.id.seekBar)).onSeekBarChangeListener
            .onProgressChanged(player.findViewById(R.id.seekBar), 500, true)
        assertEquals(500L, service.player.currentPosition)

        // Prev at the first song and next at the last keep the index on the queue.
        player.findViewById<View>(R.id.btnPrev).performClick()
        assertEquals(0, PlayQueue.index)
        // From index 0 the three nexts give 1, 2 and then 2 again.
        repeat(3) { player.findViewById<View>(R.id.btnNext).performClick(); hold() }
        idle()
        assertEquals(2, PlayQueue.index)
        assertEquals("Gamma", service.current?.title)
        assertEquals("Gamma", player.findViewById<TextView>(R.id.tvTitle).text)

        val repeat = player.findViewById<View>(R.id.btnRepeat)
        assertEquals(R.drawable.ic_repeat_one, icon(repeat))
        // Each tap switches between mode 1 and mode 0, and the icon follows.
        repeat.performClick()
        assertEquals(0, service.repeatMode)
        assertEquals(R.drawable.ic_repeat, icon(repeat))
        repeat.performClick()
        assertEquals(1, service.repeatMode)
        assertEquals(R.drawable.ic_repeat_one, icon(repeat))

        // The favourite button acts on the current song, Gamma, which is songs[2].
        player.findViewById<View>(R.id.btnFavorite).performClick()
        assertTrue(FavoriteStore.isFavorite(songs[2].id))
        assertEquals(R.drawable.ic_heart_filled, icon(player.findViewById(R.id.btnFavorite)))

        player.findViewById<View>(R.id.btnQueue).performClick()
        val queue = ShadowDialog.getLatestDialog() as AlertDialog
        // Choosing row 1 of the queue dialog plays Beta and moves the queue index there.
        queue.listView.performItemClick(null, 1, 1); hold(); idle()
        assertEquals(1, PlayQueue.index)
        assertEquals("Beta", service.current?.title)

        // A local song without lyrics offers recognition at its cost (one started minute).
        val status = player.findViewById<TextView>(R.id.tvStatus)
        // These songs are under a minute long, so they count as one started minute and the
        // estimate is 1.
        assertEquals("Tap to recognize lyrics (about 1 credits)", status.text)
    }

    @Test
    fun cachedLyricsFollowPlaybackAndTapSeeks() {
        lyricsFor(songs[0])
        service.playSong(songs[0]); hold()
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().visible().get()
        service.player.seekTo(500)
        // Gives the lyric view time to follow the new position before it is tapped.
        idle(200)
        val view = player.findViewById<LyricsView>(R.id.lyricsView)
        // At 0.5 s the second line is current: a tap on the centre line seeks to its start.
        tapCenter(view); idle()
        assertEquals(400L, service.player.currentPosition)

        // A picture of line mode, so the test can show that switching to word mode changes what is
        // drawn.
        val lineMode = render(view)
        player.findViewById<View>(R.id.btnMore).performClick()
        choose("Switch to word-by-word")
        assertEquals(1, view.mode)
        assertFalse(render(view).sameAs(lineMode))

        // The full-screen view follows the same service: at 850 ms the line starting at 800 ms is
        // current, so a tap seeks there.
        val lyrics = Robolectric.buildActivity(LyricsActivity::class.java).setup().visible().get()
        val full = lyrics.findViewById<LyricsView>(R.id.lyricsView)
        service.player.seekTo(850); idle(200)
        tapCenter(full); idle()
        assertEquals(800L, service.player.currentPosition)

        // The next song has no lyrics: the MV export finds none instead of the last song's.
        player.findViewById<View>(R.id.btnNext).performClick(); hold()
        player.findViewById<View>(R.id.btnMore).performClick()
        choose("Export MV")
        assertEquals("No lyrics yet, please recognize first", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun albumArtShowsForASongWithoutItsOwnCover() {
        // An 8 by 8 PNG is served at the album-art URI for album 7 and the song gets albumId 7. A
        // cover width of 8 therefore shows that this bitmap reached the screen.
        val art = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.contentResolver).registerInputStreamSupplier(
            android.net.Uri.parse("content://media/external/audio/albumart/7")) { art.inputStream() }
        PlayQueue.songs = listOf(songs[0].copy(albumId = 7))
        service.playSong(PlayQueue.songs[0]); hold()
        val cover = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
            .findViewById<android.widget.ImageView>(R.id.ivCover)
        TestHost.waitUntil { (cover.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap?.width == 8 }
    }

    @Test
    fun songWithoutLyricsShowsThePrompt() {
        val lyrics = Robolectric.buildActivity(LyricsActivity::class.java).setup().visible().get()
        val view = lyrics.findViewById<LyricsView>(R.id.lyricsView)
        // A blank bitmap of the same size: the rendered view must differ from it, so an empty
        // lyric view still draws its prompt; the width check keeps this from comparing two empty
        // bitmaps.
        val empty = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        assertNotEquals(0, view.width)
        assertFalse(render(view).sameAs(empty))
        // With no lyrics, a tap seeks nowhere.
        tapCenter(view); idle()
        assertEquals(0, PlayQueue.index)
    }

    @Test
    fun lyricsScreenEditSavesBothTabs() {
        lyricsFor(songs[0])
        val lyrics = Robolectric.buildActivity(LyricsActivity::class.java).setup().get()
        lyrics.findViewById<View>(R.id.btnMore).performClick()
        choose("Edit lyrics")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog has one text field and tabs. Text typed before switching to tab 1 is the line
        // lyrics, text typed after it is the word lyrics, and the positive button saves both.
        val input = TestHost.findEdit(dialog.window!!.decorView)
        input.setText("[00:00.00]edited line")
        val tabs = TestHost.findTabs(dialog.window!!.decorView)
        tabs.getTabAt(1)!!.select()
        input.setText("[00:00.00]ed[00:00.30]ited")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val saved = LyricsCache.load(lyrics, songs[0])!!
        assertTrue(saved.first, saved.first.contains("edited line"))
        // The word lyrics must parse to one line whose parts join to edited.
        assertEquals("edited", top.norrafen.player.lrc.LrcParser.parseWord(saved.second).single().text)
    }

    @Test
    fun currentLineAtTheEdges() {
        // currentIndex gives the last line whose start is at or before the time, or -1 before the
        // first line or with no lines: 0.5 gives -1, 1 gives 0, 2.5 gives 1 and 99 gives 2.
        val starts = listOf(1f, 2f, 3f)
        assertEquals(-1, LyricsView.currentIndex(starts, 0.5f))
        assertEquals(0, LyricsView.currentIndex(starts, 1f))
        assertEquals(1, LyricsView.currentIndex(starts, 2.5f))
        assertEquals(2, LyricsView.currentIndex(starts, 99f))
        assertEquals(-1, LyricsView.currentIndex(emptyList(), 1f))
    }
}
