/*
 * Holds a song list and a cursor; next and prev move the index before reading it, so they return
 * null past either end.
 */
package top.norrafen.player.model

/** 当前播放队列。 */
object PlayQueue {
    var songs: List<Song> = emptyList()
    var index: Int = 0

    fun current(): Song? = songs.getOrNull(index)
    fun next(): Song? = songs.getOrNull(++index)
    fun prev(): Song? = songs.getOrNull(--index)
}
