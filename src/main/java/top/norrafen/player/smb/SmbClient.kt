/*
 * Builds one jcifs context from the saved SMB settings, caches it, and uses it to open streams,
 * random-access handles and directory listings. Every file call goes through contextOf. It loads
 * the settings from SmbStore and reuses the cached context when host, share, user and password are
 * unchanged; otherwise it closes the old context and builds a new one. reset empties the cache.
 * testConnection builds and closes its own context and leaves the cache alone.
 */
package top.norrafen.player.smb

import android.content.Context
import jcifs.CIFSContext
import jcifs.SmbConstants
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbFile
import jcifs.smb.SmbRandomAccessFile
import top.norrafen.player.tr
import java.io.InputStream
import java.util.Properties

/**
 * SMB/CIFS 客户端（基于 jcifs-ng）：按配置构建上下文与列目录、打开/随机读取文件。
 *
 * 上下文按 [SmbConfig] 的连接信息缓存，配置未变则复用；配置变更自动重建。
 */
object SmbClient {

    /** jcifs 的 CIFSContext，按 [SmbConfig] 持有的连接信息缓存 */
    @Volatile private var ctx: CIFSContext? = null
    /**
     * Fingerprint of the settings that built ctx; contextOf compares it to decide whether ctx can
     * be reused.
     */
    @Volatile private var key: String? = null

    /**
     * Path is not part of the key, so changing only the start folder keeps the same context.
     */
    private fun configKey(cfg: SmbConfig) =
        "${cfg.host}|${cfg.share}|${cfg.username}|${cfg.password}"

    private fun build(cfg: SmbConfig): CIFSContext {
        val props = Properties().apply {
            setProperty("jcifs.smb.client.minVersion", "")
            setProperty("jcifs.smb.client.maxVersion", "")
            setProperty("jcifs.smb.client.signingPreferred", "true")
            // Timeouts are in milliseconds: 10 s to connect, 20 s per response, 35 s on the
            // socket.
            setProperty("jcifs.smb.client.connTimeout", "10000")
            setProperty("jcifs.smb.client.responseTimeout", "20000")
            setProperty("jcifs.smb.client.soTimeout", "35000")
            setProperty("jcifs.netbios.cachePolicy", "0")
        }
        val base = BaseContext(PropertyConfiguration(props))
        val auth = NtlmPasswordAuthenticator("", cfg.username, cfg.password)
        return base.withCredentials(auth)
    }

    /**
     * Synchronized so two threads cannot both see a mismatch and each build and store a context.
     */
    @Synchronized
    private fun contextOf(context: Context): CIFSContext {
        // Throws IllegalStateException when host or share is blank, since load then returns null.
        val cfg = SmbStore.load(context) ?: error(tr("", "SMB share not configured"))
        val k = configKey(cfg)
        ctx?.let { if (key == k) return it }
        // 关掉旧上下文再按当前配置重建
        runCatching { ctx?.close() }
        return build(cfg).also { ctx = it; key = k }
    }

    /** 关闭并清空上下文（保存新配置后调用，下次按新凭据重建） */
    @Synchronized
    fun reset() {
        runCatching { ctx?.close() }
        ctx = null
        key = null
    }

    /** 打开一个 SMB 文件读取流 */
    fun open(context: Context, url: String): InputStream =
        SmbFile(url, contextOf(context)).openInputStream()

    /** 打开一个 SMB 文件的随机读取句柄（支持 seek） */
    fun randomAccess(context: Context, url: String): SmbRandomAccessFile =
        SmbRandomAccessFile(url, "r", SHARING, contextOf(context))

    /** 列出 [url] 目录下的条目 */
    fun listFiles(context: Context, url: String): List<SmbFile> =
        SmbFile(url, contextOf(context)).listFiles()?.toList().orEmpty()

    /** 测试当前 [cfg] 是否能连上共享 */
    fun testConnection(cfg: SmbConfig): Boolean {
        // A build failure counts as a failed test instead of propagating.
        val probe = runCatching { build(cfg) }.getOrNull() ?: return false
        return try {
            val f = SmbFile(cfg.baseUrl, probe)
            // Passes only when baseUrl exists and is a directory; a plain file or a missing path
            // gives false.
            f.exists() && f.isDirectory
        } catch (e: Exception) {
            false
        } finally {
            runCatching { probe.close() }
        }
    }

    /**
     * Share flags for randomAccess, letting other clients read, write or delete the file while it
     * is open.
     */
    private const val SHARING =
        SmbConstants.FILE_SHARE_READ or SmbConstants.FILE_SHARE_WRITE or SmbConstants.FILE_SHARE_DELETE
}
