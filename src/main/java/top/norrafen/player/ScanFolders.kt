package top.norrafen.player

import top.norrafen.player.model.MusicScanner
import top.norrafen.player.model.Song

/** 扫描所选目录中的歌曲。 */
internal fun MainActivity.scanFolders(trees: List<String>): List<Song> =
    MusicScanner.queryFolders(this, trees)
