package top.norrafen.player.lrc

/**
 * Lrc parser utility. Supports two syntaxes:
 *   1) Line-level: [mm:ss.xx]Text
 *   2) Word-level: [mm:ss.xx]w1[mm:ss.xx]w2...
 *      - Each stamp marks the start of the text that follows it, up to the next stamp
 *      - Normalize splits lines at punctuation and drops the punctuation
 */
object LrcParser {

    data class WordChar(val start: Float, val end: Float, val ch: String)
    data class WordLine(val t: Float, val text: String, val chars: List<WordChar>)

    /**
     * Seconds above 59 still match and are added as-is; tags with non-numeric content, such as
     * metadata, never match and are skipped.
     */
    private val stamp = Regex("""\[(\d+):(\d+(?:\.\d+)?)\]""")

    /** Punctuation (CJK and ASCII) that breaks a line into segments and is dropped */
    private val breakPunct = setOf(
        '，','。','！','？','；','：','、','…','—','～','·','“','”','‘','’',
        '《','》','〈','〉','（','）','【','】','「','」','『','』',
        ',','.','!','?',';',':','"','(',')','[',']','<','>','/','\\','|','~',
        '@','#','$','%','^','&','*','+','=','_'
    )

    /**
     * Split text at punctuation into independent segments.
     * Returns pairs of (segment start char index, segment text).
     * Punctuation is stripped.
     */
    private fun splitPunct(text: String): List<Pair<Int, String>> {
        val out = mutableListOf<Pair<Int, String>>()
        var segStart = 0
        var cur = StringBuilder()
        for ((i, c) in text.withIndex()) {
            if (c in breakPunct) {
                if (cur.isNotEmpty()) {
                    out.add(segStart to cur.toString())
                    cur = StringBuilder()
                }
            } else {
                // segStart is an index into the original text, so "ab,,cd" gives (0,"ab") and
                // (4,"cd").
                if (cur.isEmpty()) segStart = i
                cur.append(c)
            }
        }
        if (cur.isNotEmpty()) out.add(segStart to cur.toString())
        return out
    }

    private fun fmt(t: Float): String {
        // Truncates to whole centiseconds and clamps negatives to 0, e.g. 75.5s gives 7550 cs and
        // "[01:15.50]"; minutes above 99 print more than two digits.
        val totalCs = (t * 100).toInt().coerceAtLeast(0)
        val m = totalCs / 6000
        val s = (totalCs % 6000) / 100
        val cs = totalCs % 100
        return "[%02d:%02d.%02d]".format(java.util.Locale.ROOT, m, s, cs)
    }

    /** Line-level raw -> List<(tSec, text)> */
    fun parseLine(raw: String): List<Pair<Float, String>> {
        val out = mutableListOf<Pair<Float, String>>()
        for (line in raw.lines()) {
            val matches = stamp.findAll(line).toList()
            if (matches.isEmpty()) continue
            val text = stamp.replace(line, "").trim()
            if (text.isEmpty()) continue
            // Only the first stamp counts, so a line with several stamps yields a single entry.
            val t = matches[0].groupValues[1].toInt() * 60f + matches[0].groupValues[2].toFloat()
            out.add(t to text)
        }
        return out.sortedBy { it.first }
    }

    /** Word-level raw -> List<WordLine> */
    fun parseWord(raw: String): List<WordLine> {
        val out = mutableListOf<WordLine>()
        for (line in raw.lines()) {
            val matches = stamp.findAll(line).toList()
            if (matches.isEmpty()) continue
            val chunks = mutableListOf<Pair<Float, String>>()
            for (i in matches.indices) {
                val m = matches[i]
                val chStart = m.range.last + 1
                val chEnd = if (i + 1 < matches.size) matches[i + 1].range.first else line.length
                if (chStart > chEnd) continue
                val ch = line.substring(chStart, chEnd)
                // Adjacent stamps give an empty chunk, which is skipped here.
                if (ch.isBlank()) continue
                val t = m.groupValues[1].toInt() * 60f + m.groupValues[2].toFloat()
                chunks.add(t to ch)
            }
            if (chunks.isEmpty()) continue
            val sorted = chunks.sortedBy { it.first }
            val avgDur = if (sorted.size > 1)
                (sorted.zipWithNext { a, b -> b.first - a.first }.average()).toFloat()
            else 0.4f
            val t = sorted[0].first
            val chars = sorted.mapIndexed { i, (st, ch) ->
                val dur = if (i + 1 < sorted.size) sorted[i + 1].first - st else avgDur
                // With stamps 10.0, 10.3 and 12.0, the gaps average 1.0; the durations are 0.3,
                // 1.0 (1.7 clamped) and 1.0 for the last.
                val d = dur.coerceIn(0.12f, 1.0f)
                WordChar(st, st + d, ch)
            }
            out.add(WordLine(t, chars.joinToString("") { it.ch }, chars))
        }
        return out.sortedBy { it.t }
    }

    // -------- Format conversion --------
    // Line-level normalize: split lines at punctuation, distribute time proportionally, drop punct
    // Word-level normalize: one stamp per char, break lines at punct and drop it,
    //   attach whitespace to the preceding char

    fun normalize(line: String, word: String): Pair<String, String> =
        normalizeLineLrc(line) to normalizeWordLrc(word)

    // Line-level: trim text, split lines at punct, proportional time distribution, drop punct
    private fun normalizeLineLrc(raw: String): String {
        val parsed = mutableListOf<Pair<Float, String>>()
        for (line in raw.lines()) {
            val matches = stamp.findAll(line).toList()
            if (matches.isEmpty()) continue
            val text = stamp.replace(line, "").trim()
            if (text.isEmpty()) continue
            val t = matches[0].groupValues[1].toInt() * 60f + matches[0].groupValues[2].toFloat()
            parsed.add(t to text)
        }
        parsed.sortBy { it.first }

        val sb = StringBuilder()
        for ((i, pair) in parsed.withIndex()) {
            val (t, text) = pair
            val segs = splitPunct(text)
            if (segs.isEmpty()) continue
            // Last line gets a fixed 4s span
            val duration = if (i + 1 < parsed.size) (parsed[i + 1].first - t).coerceAtLeast(0.5f) else 4f
            val total = text.length.toFloat()
            for ((offset, seg) in segs) {
                // Offsets are measured against the full text, punctuation included, e.g. t=10,
                // duration=4, "ab,cd": "cd" sits at offset 3 of 5, so 10 + 0.6*4 = 12.4.
                val ts = t + (offset / total) * duration
                sb.append(fmt(ts)).append(seg).append('\n')
            }
        }
        return sb.toString().trim()
    }

    // Word-level: one stamp per char + break at punct + whitespace joins the previous char
    private fun normalizeWordLrc(raw: String): String {
        val sb = StringBuilder()
        for (line in raw.lines()) {
            val matches = stamp.findAll(line).toList()
            if (matches.isEmpty()) continue
            // Collect (start, text) for each stamp
            val chars = mutableListOf<Pair<Float, String>>()
            for (i in matches.indices) {
                val m = matches[i]
                val chStart = m.range.last + 1
                val chEnd = if (i + 1 < matches.size) matches[i + 1].range.first else line.length
                if (chStart > chEnd) continue
                val ch = line.substring(chStart, chEnd)
                if (ch.isBlank()) continue
                val t = m.groupValues[1].toInt() * 60f + m.groupValues[2].toFloat()
                chars.add(t to ch)
            }
            val cur = mutableListOf<Pair<Float, String>>()
            fun flush() {
                if (cur.isEmpty()) return
                for ((ts, ch) in cur) sb.append(fmt(ts)).append(ch)
                sb.append('\n')
                cur.clear()
            }
            for ((st, ch) in chars) {
                for (c in ch) {
                    if (c in breakPunct) {
                        // Characters after the punctuation start a new output line but keep the
                        // same chunk stamp.
                        flush()
                        continue
                    }
                    // whitespace is appended to the previous char
                    if (c.isWhitespace()) {
                        // Whitespace with nothing before it in the segment is dropped, such as at
                        // line start or right after punctuation.
                        if (cur.isNotEmpty()) {
                            val last = cur.removeAt(cur.lastIndex)
                            cur.add(last.first to (last.second + c))
                        }
                        continue
                    }
                    // Every character of a multi-character chunk gets that chunk's start stamp, so
                    // their stamps are identical.
                    cur.add(st to c.toString())
                }
            }
            // Flushing per input line keeps segments from spanning input lines.
            flush()
        }
        return sb.toString().trim()
    }
}
