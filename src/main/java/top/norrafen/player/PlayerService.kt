/*
 * Runs audio playback as a foreground service: one ExoPlayer, wrapped in a MediaSession, plays
 * songs taken from the shared PlayQueue. playSong chooses a source by song kind. Online songs get
 * their direct link, lyrics and cover on a background thread and then start on the main thread.
 * SMB songs go through SmbDataSource, and all other songs play their URI directly. Player listener
 * callbacks refresh the notification, advance on end, backfill an unknown duration and tell
 * registered UI listeners. Notification buttons, session controllers and bound clients all end up
 * in toggle, next and prev, and onCreate must run before any of them touches player or
 * mediaSession.
 */
package top.norrafen.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionResult
import kotlin.concurrent.thread
import top.norrafen.player.api.Api
import top.norrafen.player.data.CoverStore
import top.norrafen.player.data.RecentStore
import top.norrafen.player.data.SongCache
import top.norrafen.player.lrc.LyricsCache
import top.norrafen.player.model.PlayQueue
import top.norrafen.player.model.Song
import top.norrafen.player.model.SongIO
import top.norrafen.player.smb.SmbDataSource

class PlayerService : Service() {

    companion object {
        const val CHANNEL_ID = "playback"
        const val NOTI_ID = 1
        /**
         * These action strings go out in the notification's PendingIntents and are matched again
         * in onStartCommand.
         */
        const val ACTION_TOGGLE = "top.norrafen.player.TOGGLE"
        const val ACTION_NEXT = "top.norrafen.player.NEXT"
        const val ACTION_PREV = "top.norrafen.player.PREV"
    }

    /**
     * Lets a client in the same process that binds to the service get the service instance and
     * call its public methods directly.
     */
    inner class LocalBinder : Binder() { fun service(): PlayerService = this@PlayerService }

    /**
     * Assigned only in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var player: ExoPlayer
        private set
    private lateinit var mediaSession: MediaSession

    /**
     * Lazily rendered PNG of the fallback cover, reused for every song without a stored cover. It
     * stays null if rendering failed, so rendering is tried again on the next request.
     */
    private var defaultCoverBytes: ByteArray? = null

    /**
     * Called at the end of onCreate, before any playSong can call startForeground with this
     * channel; low importance keeps the playback notification silent.
     */
    private fun createChannel() {
        val ch = NotificationChannel(CHANNEL_ID, tr("播放", "Play"), NotificationManager.IMPORTANCE_LOW)
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(ch)
    }

    private val binder = LocalBinder()
    private val main = Handler(Looper.getMainLooper())

    /**
     * notifyChanged iterates over a copy, so a listener may remove itself while being called;
     * being a set, the same lambda instance added twice is called once.
     */
    private val listeners = mutableSetOf<() -> Unit>()
    fun addOnChanged(l: () -> Unit) { listeners.add(l) }
    fun removeOnChanged(l: () -> Unit) { listeners.remove(l) }
    private fun notifyChanged() { listeners.toList().forEach { it() } }

    /**
     * Set as soon as playback is requested, before the media is ready, so the UI and notification
     * can show the new song at once.
     */
    var current: Song? = null
        private set

    /**
     * Reads and writes the ExoPlayer value directly, so it has the same precondition as player.
     */
    var repeatMode: Int
        get() = player.repeatMode
        set(mode) { player.repeatMode = mode }

    override fun onCreate() {
        super.onCreate()
        // Passing true lets ExoPlayer manage audio focus, and the noisy flag pauses playback when
        // audio output becomes noisy, such as when headphones are unplugged.
        player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()

        // The session wraps SessionPlayer rather than the raw player, so external controllers see
        // next/previous availability based on PlayQueue, not on the single loaded item.
        mediaSession = MediaSession.Builder(this, SessionPlayer(player))
            .setSessionActivity(playerContentIntent())
            .setCallback(MediaSessionCallback())
            .build()

        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                updateNotification(); notifyChanged()
            }
            override fun onPlaybackStateChanged(state: Int) {
                // Each song is loaded as a one-item playlist, so the end of a song moves to the
                // next queue entry, wrapping to the first after the last.
                if (state == Player.STATE_ENDED) autoNext()
                if (state == Player.STATE_READY) backfillDuration()
                notifyChanged()
            }
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                updateNotification(); notifyChanged()
            }
        })

        createChannel()
    }

    fun playSong(song: Song) {
        // 网络歌曲：先取直链再播
        if (SongIO.isOnline(song)) { playOnline(song); return }
        current = song
        if (SongIO.isSmb(song)) {
            // SmbDataSource.Factory is the base factory that DefaultDataSource uses for URI
            // schemes it does not handle itself.
            val ds = DefaultDataSource.Factory(this, SmbDataSource.Factory(this))
            val source = ProgressiveMediaSource.Factory(ds)
                .createMediaSource(buildMediaItem(song, song.uri))
            player.setMediaSource(source)
        } else {
            player.setMediaItem(buildMediaItem(song, song.uri))
        }
        player.prepare()
        player.play()
        // Each new song re-posts the foreground notification so its title and artwork match
        // current.
        startForeground(NOTI_ID, buildNotification())
        RecentStore.record(song.id)
    }

    /**
     * Lyrics and cover are saved before the main-thread post, so buildMediaItem can read the cover
     * file through coverArtwork.
     */
    private fun playOnline(song: Song) {
        current = song                       // 立刻切换标题/状态
        val id = SongIO.onlineId(song)
        // When there is no online id, current has already changed but the player keeps its
        // previous media; listeners are only told to refresh.
        if (id == null) { notifyChanged(); return }
        thread(name = "online-play") {
            try {
                val t = Api.resolveOnline(id)
                // Lyrics are saved only when at least one of the two formats is non-blank.
                if (t.lineLrc.isNotBlank() || t.wordLrc.isNotBlank())
                    LyricsCache.save(this, song, t.lineLrc, t.wordLrc)
                Api.download(t.coverUrl)?.let { CoverStore.save(this, song, it) }
                main.post {
                    // 期间若已换歌则丢弃
                    if (current?.id != song.id) return@post
                    player.setMediaItem(buildMediaItem(song, t.audioUrl))
                    player.prepare()
                    player.play()
                    startForeground(NOTI_ID, buildNotification())
                    RecentStore.record(song.id)
                    notifyChanged()
                }
            } catch (e: Exception) {
                main.post {
                    Toast.makeText(this, trf("网络歌曲播放失败：%1\$s", "Online song playback failed: %1\$s", e.message), Toast.LENGTH_LONG).show()
                    notifyChanged()
                }
            }
        }
    }

    // 时长未知时，播放就绪后回填真实时长并持久化。
    private fun backfillDuration() {
        // If a song has durationMs 0 and the player reports 215000, the copy with 215000 replaces
        // the song in current, in PlayQueue and in the stored cache. All three entries are matched
        // by id.
        val s = current ?: return
        if (s.durationMs > 0) return
        val d = player.duration
        if (d <= 0 || d == C.TIME_UNSET) return
        val updated = s.copy(durationMs = d)
        current = updated
        val q = PlayQueue.songs
        val i = q.indexOfFirst { it.id == s.id }
        // A new list is assigned rather than editing the old one in place, so the PlayQueue.songs
        // setter runs.
        if (i >= 0) PlayQueue.songs = q.toMutableList().also { it[i] = updated }
        // Loading and saving the cache happens off the main thread, and notifyChanged below does
        // not wait for it.
        thread(name = "smb-duration") {
            val cached = SongCache.load(this)
            val j = cached.indexOfFirst { it.id == s.id }
            if (j >= 0) SongCache.save(this, cached.toMutableList().also { it[j] = updated })
        }
        notifyChanged()
    }

    fun toggle() {
        // Checks playWhenReady instead of isPlaying, so a player that is buffering with intent to
        // play is paused instead of being told to play again.
        if (player.playWhenReady) player.pause() else {
            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
            player.play()
        }
    }

    private fun autoNext() { next() }

    fun next() {
        val songs = PlayQueue.songs
        if (songs.isEmpty()) return
        // Wraps around: with 3 songs and index 2, the next index is (2 + 1) % 3 = 0.
        PlayQueue.index = (PlayQueue.index + 1) % songs.size
        playSong(songs[PlayQueue.index])
    }

    fun prev() {
        val songs = PlayQueue.songs
        if (songs.isEmpty()) return
        // Adding the size keeps the value non-negative: with 3 songs and index 0, the result is (0
        // - 1 + 3) % 3 = 2.
        PlayQueue.index = (PlayQueue.index - 1 + songs.size) % songs.size
        playSong(songs[PlayQueue.index])
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_TOGGLE -> toggle()
            ACTION_NEXT -> next()
            ACTION_PREV -> prev()
        }
        // START_STICKY has the system recreate the service after it is killed, possibly with a
        // null intent, which the when above ignores.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * The session is released before the player it wraps.
     */
    override fun onDestroy() {
        mediaSession.release()
        player.release()
        super.onDestroy()
    }

    /**
     * Builds a back stack with PlayerActivity's declared parent under it. Request code 0 with
     * FLAG_UPDATE_CURRENT means the same PendingIntent is reused for the session and the
     * notification.
     */
    private fun playerContentIntent(): PendingIntent {
        val openIntent = Intent(this, PlayerActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return TaskStackBuilder.create(this)
            .addNextIntentWithParentStack(openIntent)
            .getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)!!
    }

    // 已缓存的封面优先；没有则用渲染的音符图作通知封面
    private fun coverArtwork(songId: Long): ByteArray? {
        val f = CoverStore.file(this, songId)
        // A read failure falls through to the fallback cover instead of returning null.
        if (f.exists()) runCatching { f.readBytes() }.getOrNull()?.let { return it }
        if (defaultCoverBytes == null) defaultCoverBytes = renderDefaultCover()
        return defaultCoverBytes
    }

    /**
     * Draws a 512 px circle in p_bg with the note icon tinted text_faint and centered at 2/5 size:
     * s = 204 and left = (512 - 204) / 2 = 154, so the icon spans 154 to 358. Any exception yields
     * null.
     */
    private fun renderDefaultCover(): ByteArray? = try {
        val size = 512
        val bmp = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bmp)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        paint.color = androidx.core.content.ContextCompat.getColor(this, R.color.p_bg)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        val icon = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_music_note)
        if (icon != null) {
            icon.setTint(androidx.core.content.ContextCompat.getColor(this, R.color.text_faint))
            val s = size * 2 / 5
            val left = (size - s) / 2
            icon.setBounds(left, left, left + s, left + s)
            icon.draw(canvas)
        }
        val out = java.io.ByteArrayOutputStream()
        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
        out.toByteArray()
    } catch (e: Exception) { null }

    /**
     * The media id is the song id as a string, and the given uri may differ from song.uri, as with
     * a resolved online link.
     */
    private fun buildMediaItem(song: Song, uri: String): MediaItem {
        val meta = MediaMetadata.Builder()
            .setTitle(song.title)
            .setArtist(song.artist)
            .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
        // 封面显式写进元数据
        coverArtwork(song.id)?.let {
            meta.setArtworkData(it, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
        }
        return MediaItem.Builder()
            .setMediaId(song.id.toString())
            .setUri(uri)
            .setMediaMetadata(meta.build())
            .build()
    }

    private fun buildNotification(): Notification {
        val openIntent = playerContentIntent()
        // Each action gets its own request code and uses FLAG_UPDATE_CURRENT; the intents come
        // back through onStartCommand.
        val togglePI = PendingIntent.getService(this, 1,
            Intent(this, PlayerService::class.java).setAction(ACTION_TOGGLE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val prevPI = PendingIntent.getService(this, 2,
            Intent(this, PlayerService::class.java).setAction(ACTION_PREV),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val nextPI = PendingIntent.getService(this, 3,
            Intent(this, PlayerService::class.java).setAction(ACTION_NEXT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // With no current song, the notification shows the app title and an empty artist line.
        val s = current
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_music_note)
            .setContentTitle(s?.title ?: tr("飞歌音乐", "Feige Music"))
            .setContentText(s?.artist ?: "")
            .setContentIntent(openIntent)
            .addAction(R.drawable.ic_prev, tr("上一首", "Previous"), prevPI)
            .addAction(if (player.isPlaying) R.drawable.ic_pause else R.drawable.ic_play, if (player.isPlaying) tr("暂停", "Pause") else tr("播放", "Play"), togglePI)
            .addAction(R.drawable.ic_next, tr("下一首", "Next"), nextPI)
            .setOngoing(player.isPlaying)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(android.support.v4.media.session.MediaSessionCompat.Token
                    .fromToken(mediaSession.platformToken))
                .setShowActionsInCompactView(0, 1, 2))
            .build()
    }

    // 由播放器监听回调调用；构建或发送通知出错时直接忽略，不让异常传进播放器
    private fun updateNotification() {
        try {
            val nm = getSystemService(NotificationManager::class.java)
            nm.notify(NOTI_ID, buildNotification())
        } catch (_: Exception) { }
    }

    // 让锁屏/系统面板里的媒体控制按钮真正可用
    private inner class MediaSessionCallback : MediaSession.Callback {
        /**
         * Every controller gets only play/pause, next, previous and seeking within the current
         * item.
         */
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            val commands = Player.Commands.Builder()
                .add(Player.COMMAND_PLAY_PAUSE)
                .add(Player.COMMAND_SEEK_TO_NEXT)
                .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                .add(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                .build()
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailablePlayerCommands(commands)
                .build()
        }

        // 切歌和播放/暂停由服务自己处理，会话对这些命令不再执行默认操作
        override fun onPlayerCommandRequest(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            @Player.Command playerCommand: Int
        ): Int = when (playerCommand) {
            // The queue change is posted to the main handler, so it runs after this callback
            // returns.
            Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM -> {
                main.post { next() }; SessionResult.RESULT_ERROR_UNKNOWN
            }
            Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM -> {
                main.post { prev() }; SessionResult.RESULT_ERROR_UNKNOWN
            }
            Player.COMMAND_PLAY_PAUSE -> {
                main.post { toggle() }; SessionResult.RESULT_ERROR_UNKNOWN
            }
            else -> SessionResult.RESULT_SUCCESS
        }
    }

    // 告知系统当前有“上一首/下一首”可用（PlayQueue 里有多首歌时）。
    // 这些命令由 onPlayerCommandRequest 处理并实际切歌。
    private inner class SessionPlayer(player: Player) : ForwardingPlayer(player) {
        /**
         * Next/previous count as available only when the queue holds more than one song.
         */
        private fun hasSibling(): Boolean = PlayQueue.songs.size > 1

        /**
         * The command set always lists next and previous, while isCommandAvailable below depends
         * on queue size, so with a one-song queue they are listed but report unavailable.
         */
        override fun getAvailableCommands(): Player.Commands =
            super.getAvailableCommands().buildUpon()
                .add(Player.COMMAND_SEEK_TO_NEXT)
                .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                .build()

        override fun isCommandAvailable(command: Int): Boolean = when (command) {
            Player.COMMAND_SEEK_TO_NEXT,
            Player.COMMAND_SEEK_TO_PREVIOUS -> hasSibling()
            else -> super.isCommandAvailable(command)
        }

        override fun hasNextMediaItem(): Boolean = hasSibling()
        override fun hasPreviousMediaItem(): Boolean = hasSibling()
        /**
         * Direct calls from the session go to the service's queue logic, which wraps around the
         * queue instead of stopping at the one loaded item.
         */
        override fun seekToNext() = this@PlayerService.next()
        override fun seekToPrevious() = this@PlayerService.prev()
        override fun seekToNextMediaItem() = this@PlayerService.next()
        override fun seekToPreviousMediaItem() = this@PlayerService.prev()
    }
}
