package top.norrafen.player.model

/** 曲目：来源于本地 MediaStore、SMB 共享（smb://host/share/...）或在线曲目（qishui://...）。 */
data class Song(
    val id: Long,
    val uri: String,      // content://… 或 smb://host/share/… 或 qishui://…
    val title: String,
    val artist: String,
    val durationMs: Long,
    val size: Long,
    val album: String = "",        // 专辑名
    val albumId: Long = 0L,
    val folder: String = ""        // 文件夹分组
)
