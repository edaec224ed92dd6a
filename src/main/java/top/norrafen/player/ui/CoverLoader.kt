/*
 * Loads cover images into ImageViews off the main thread and keeps decoded bitmaps in memory. load
 * picks a source in order: the song's own cover file from CoverStore if one exists, then system
 * album art by album id, and otherwise a placeholder. loadInto serves a cached bitmap at once, or
 * decodes on a two-thread pool and posts the result back to the main thread. The view's tag
 * records which cover was asked for last, so late results for a rebound view are dropped. After a
 * song's custom cover changes, invalidate must be called, or the old bitmap keeps being served.
 */
package top.norrafen.player.ui

import android.content.ContentUris
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import java.util.concurrent.Executors
import top.norrafen.player.R
import top.norrafen.player.data.CoverStore

/**
 * Async cover loader with small LRUs of decoded bitmaps: one for custom
 * per-song covers, one for system album art.
 */
object CoverLoader {

    /**
     * With no sizeOf override, LruCache counts entries, so each cache holds at most 24 bitmaps
     * whatever their pixel size.
     */
    private val albumCache = LruCache<Long, Bitmap>(24)
    private val customCache = LruCache<Long, Bitmap>(24)
    private val executor = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    private val albumArtBase = Uri.parse("content://media/external/audio/albumart")

    fun load(view: ImageView, albumId: Long, sizePx: Int = 0, songId: Long = 0L) {
        val context = view.context.applicationContext

        // 有内置封面的歌优先用内置封面（按歌曲标识缓存）
        if (songId != 0L && CoverStore.exists(context, songId)) {
            // The "c" and "a" prefixes keep a song id and an album id with the same number from
            // matching each other's tag.
            loadInto(view, customCache, songId, "c$songId", sizePx) { decodeFile(context, songId, it) }
            return
        }

        // 没有内置封面：走按专辑缓存的系统封面
        if (albumId <= 0L) {
            // Changing the tag makes any load still running for this view discard its result
            // instead of replacing the placeholder.
            view.tag = "none"
            showPlaceholder(view)
            return
        }
        loadInto(view, albumCache, albumId, "a$albumId", sizePx) { decode(context, albumId, it) }
    }

    private fun loadInto(
        view: ImageView,
        cache: LruCache<Long, Bitmap>,
        key: Long,
        tag: String,
        sizePx: Int,
        loader: (Int) -> Bitmap?
    ) {
        // The tag is set before the cache lookup, so an earlier in-flight load for this view sees
        // a different tag and is ignored.
        view.tag = tag
        val cached = cache.get(key)
        if (cached != null) {
            applyBitmap(view, tag, cached); return
        }

        showPlaceholder(view)
        // A size of zero or less falls back to a 200 px decode target.
        val target = if (sizePx > 0) sizePx else 200
        executor.execute {
            val bmp = loader(target)
            main.post {
                // The view may have been rebound to another cover meanwhile.
                if (view.tag == tag) {
                    if (bmp != null) {
                        // Only bitmaps the view still wants are cached; a discarded result is
                        // neither stored nor shown.
                        cache.put(key, bmp)
                        applyBitmap(view, tag, bmp)
                    } else {
                        showPlaceholder(view)
                    }
                }
            }
        }
    }

    fun invalidate(songId: Long) {
        customCache.remove(songId)
    }

    private fun applyBitmap(view: ImageView, tag: String, bmp: Bitmap) {
        if (view.tag != tag) return
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        // This clears the tint that showPlaceholder sets, which would otherwise colour the bitmap.
        ImageViewCompat.setImageTintList(view, null)
        view.setImageBitmap(bmp)
    }

    private fun showPlaceholder(view: ImageView) {
        view.scaleType = ImageView.ScaleType.CENTER_INSIDE
        view.setImageResource(R.drawable.ic_music_note)
        ImageViewCompat.setImageTintList(
            view,
            ColorStateList.valueOf(ContextCompat.getColor(view.context, R.color.text_faint))
        )
    }

    private fun decodeFile(context: Context, songId: Long, target: Int): Bitmap? {
        return try {
            val f = CoverStore.file(context, songId)
            if (!f.exists()) return null
            // A bounds-only pass reads the dimensions without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.absolutePath, bounds)
            if (bounds.outWidth <= 0) return null
            var sample = 1
            // Only the width is checked, for example width 1600 with target 200: 1600>400 gives 2,
            // 800>400 gives 4, 400 stops, so the decoded width is 400.
            while (bounds.outWidth / sample > target * 2) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            BitmapFactory.decodeFile(f.absolutePath, opts)
        } catch (_: Exception) {
            null
        }
    }

    private fun decode(context: Context, albumId: Long, target: Int): Bitmap? {
        val uri = ContentUris.withAppendedId(albumArtBase, albumId)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            (context.contentResolver.openInputStream(uri) ?: return null)
                .use { BitmapFactory.decodeStream(it, null, bounds) }
        } catch (_: Exception) {
            return null
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Both sides must exceed twice the target, so the shorter side decides, for example
        // 1000x300 with target 100: 2 passes, then 150 fails, giving sample 2.
        while (bounds.outWidth / sample > target * 2 && bounds.outHeight / sample > target * 2) {
            sample *= 2
        }
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return try {
            // The stream is opened again because the bounds pass already consumed the first one.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        } catch (_: Exception) {
            null
        }
    }
}
