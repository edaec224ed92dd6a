package top.norrafen.player.data

/** 歌单：id + 名称 + 歌曲 id（按加入顺序）。 */
data class Playlist(val id: Long, val name: String, val songIds: List<Long>)
