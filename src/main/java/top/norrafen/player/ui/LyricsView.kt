/*
 * Draws a vertically scrolling lyric list that the player drives: setTime pushes the playback
 * time, setData supplies lyrics, and clear shows a message instead. Each draw finds the current
 * line from the start times. While animating, it eases the scroll offset toward that line and
 * colors the other lines by their distance from it. In word mode the current line is filled
 * character by character. A tap is mapped back to a line through the same centering, and that
 * line's start time goes to the click listener.
 */
package top.norrafen.player.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.abs
import kotlin.math.roundToInt
import top.norrafen.player.R
import top.norrafen.player.lrc.LrcParser

/**
 * 滚动歌词：当前行居中高亮，离得越远越淡；逐字模式下当前行随时间逐字填色。
 * 时间单位都是秒。没有歌词时显示 [clear] 给出的提示。
 */
class LyricsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var lines: List<Pair<Float, String>> = emptyList()
    private var words: List<LrcParser.WordLine> = emptyList()
    private var message = ""
    private var time = 0f
    private var animating = false
    /**
     * Int.MAX_VALUE means no limit on how many lines around the current one are drawn.
     */
    private var radius = Int.MAX_VALUE
    private var onLineClick: ((Float) -> Unit)? = null
    /** 当前滚动位置（以行为单位），动画时逐帧追向当前行。 */
    private var offset = 0f

    /** 0 逐行，1 逐字。 */
    var mode = 0
        set(value) { field = value; invalidate() }

    private val density = resources.displayMetrics.density
    private val lineHeight = 40 * density
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 17 * density
        textAlign = Paint.Align.LEFT
    }
    private val colorCurrent = ContextCompat.getColor(context, R.color.lyric_current)
    private val colorDim = ContextCompat.getColor(context, R.color.lyric_dim)
    private val colorFaint = ContextCompat.getColor(context, R.color.lyric_faint)
    private val colorKaraoke = ContextCompat.getColor(context, R.color.lyric_karaoke_bottom)

    fun setData(lines: List<Pair<Float, String>>, words: List<LrcParser.WordLine>) {
        this.lines = lines
        this.words = words
        message = ""
        // Starting the offset at the current line means lyrics that arrive mid-song do not scroll
        // in from the top; before the first line the offset is 0.
        offset = currentIndex(starts(), time).coerceAtLeast(0).toFloat()
        invalidate()
    }

    fun clear(message: String) {
        lines = emptyList()
        words = emptyList()
        this.message = message
        invalidate()
    }

    fun setTime(seconds: Float) {
        time = seconds
        invalidate()
    }

    fun setAnimating(on: Boolean) {
        animating = on
        invalidate()
    }

    /** 当前行上下各显示几行。 */
    fun setVisibleRadius(lines: Int) {
        radius = lines
        invalidate()
    }

    fun setOnLineClick(listener: (Float) -> Unit) {
        onLineClick = listener
    }

    /** 逐字模式且有逐字歌词时按逐字行显示，否则按逐行歌词。 */
    private fun wordMode() = (mode == 1 && words.isNotEmpty()) || lines.isEmpty()

    /**
     * starts and texts both follow wordMode, which is also true when there are no line lyrics, so
     * word lyrics alone still show. When both lists are empty, texts is empty and onDraw shows the
     * message.
     */
    private fun starts(): List<Float> = if (wordMode()) words.map { it.t } else lines.map { it.first }

    private fun texts(): List<String> = if (wordMode()) words.map { it.text } else lines.map { it.second }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerY = height / 2f
        val texts = texts()
        if (texts.isEmpty()) {
            paint.color = colorDim
            message.split('\n').forEachIndexed { i, text ->
                drawCentered(canvas, text, centerY + (i - (message.count { it == '\n' }) / 2f) * lineHeight)
            }
            return
        }
        val cur = currentIndex(starts(), time)
        // The target is the current line, or 0 before the first line. While animating, the offset
        // moves a fifth of the remaining distance each frame: from 3 toward 5 it goes 3.4, then
        // 3.72, and it snaps once it is within 0.01.
        val target = cur.coerceAtLeast(0).toFloat()
        // 动画中逐帧追近当前行；暂停时直接定位
        offset = if (animating && abs(target - offset) > 0.01f) offset + (target - offset) * 0.2f else target
        // Distance and radius are measured from the target line, while y uses the animated offset,
        // so lines slide into place.
        val center = target.toInt()
        for (i in texts.indices) {
            val d = abs(i - center)
            if (d > radius) continue
            val y = centerY + (i - offset) * lineHeight
            if (y < -lineHeight || y > height + lineHeight) continue
            paint.color = when {
                i == cur -> colorCurrent
                d <= 1 -> colorDim
                else -> colorFaint
            }
            // Karaoke fill requires mode 1 as well, so in mode 0 with only word lyrics every line
            // is drawn plain.
            if (i == cur && wordMode() && mode == 1) drawKaraoke(canvas, words[i], y)
            else drawCentered(canvas, texts[i], y)
        }
        // Requests another frame until the offset reaches the target, which keeps the easing
        // going.
        if (offset != target) postInvalidateOnAnimation()
    }

    /**
     * Leaves 16 dp on each side and cuts a line that is too long with an ellipsis at its end.
     */
    private fun fit(text: String): String =
        TextUtils.ellipsize(text, paint, (width - 32 * density).coerceAtLeast(0f), TextUtils.TruncateAt.END).toString()

    private fun drawCentered(canvas: Canvas, text: String, y: Float) {
        val t = fit(text)
        canvas.drawText(t, (width - paint.measureText(t)) / 2f, baseline(y), paint)
    }

    /**
     * Moves by half of ascent plus descent so the glyphs are centered vertically on y.
     */
    private fun baseline(y: Float) = y - (paint.ascent() + paint.descent()) / 2f

    /** 当前行：先整行画底色，再按已唱到的宽度裁切后画高亮色。 */
    private fun drawKaraoke(canvas: Canvas, line: LrcParser.WordLine, y: Float) {
        val text = fit(line.text)
        val x = (width - paint.measureText(text)) / 2f
        var filled = 0f
        for (c in line.chars) {
            val w = paint.measureText(c.ch)
            // A character adds its full width once sung, a linear share while it is being sung
            // (half its width halfway between start and end), and nothing before.
            filled += when {
                time >= c.end -> w
                time > c.start -> w * (time - c.start) / (c.end - c.start)
                else -> 0f
            }
        }
        paint.color = colorKaraoke
        canvas.drawText(text, x, baseline(y), paint)
        canvas.save()
        // Clipping to the sung width means only that part of the second, highlighted draw covers
        // the base color.
        canvas.clipRect(x, y - lineHeight / 2, x + filled, y + lineHeight / 2)
        paint.color = colorCurrent
        canvas.drawText(text, x, baseline(y), paint)
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val starts = starts()
        if (starts.isEmpty() || onLineClick == null) return super.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP) {
            // 以当前行为中心换算点到的行
            val center = currentIndex(starts, time).coerceAtLeast(0)
            // Rows are counted from the current line at the center; for example, a tap 1.6 line
            // heights below center rounds to 2 and picks the line two after the current one.
            val i = center + ((event.y - height / 2f) / lineHeight).roundToInt()
            if (i in starts.indices) onLineClick?.invoke(starts[i])
            performClick()
        }
        // Returning true from the down event as well is what lets this view receive the later
        // ACTION_UP.
        return true
    }

    /**
     * indexOfLast searches from the end: with starts [0, 5, 10], t = 7 gives 1 and t = -1 gives
     * -1.
     */
    companion object {
        /** 当前行：开始时间不晚于 [t] 的最后一行；第一行之前（或没有歌词）为 -1。 */
        fun currentIndex(starts: List<Float>, t: Float): Int = starts.indexOfLast { it <= t }
    }
}
