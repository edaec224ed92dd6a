package top.norrafen.player.smb

/**
 * SMB/CIFS 共享连接配置。
 *
 * - [host]：服务器地址，如 192.168.1.10
 * - [share]：共享名（对应 \\host\share），如 music
 * - [username] / [password]：远程用户名与密码
 * - [path]：共享内的起始子目录；空表示共享根
 */
data class SmbConfig(
    val host: String,
    val share: String,
    val username: String,
    val password: String,
    val path: String = ""
) {
    /** 共享根 URL（含末尾 '/'）；[path] 非空时再拼上子目录 */
    val baseUrl: String
        get() {
            val base = "smb://${host.trim()}/${share.trim()}/"
            val sub = path.trim()
            return if (sub.isEmpty()) base else "$base$sub/"
        }
}
