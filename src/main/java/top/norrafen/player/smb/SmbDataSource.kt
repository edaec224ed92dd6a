/*
 * Feeds ExoPlayer bytes from an SMB file through SmbClient's cached context. open gets a
 * random-access handle, seeks to the requested position and fixes how many bytes may be read. read
 * hands out at most that many and counts them down. close releases the handle, and it reports the
 * end of the transfer only if open got as far as starting one.
 */
package top.norrafen.player.smb

import android.content.Context
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.C.RESULT_END_OF_INPUT
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import jcifs.smb.SmbRandomAccessFile
import kotlin.math.min

/**
 * ExoPlayer 的 SMB 数据源：播放时只随机读取实际需要的字节。
 *
 * 用 [SmbRandomAccessFile]（以 FILE_SHARE_READ|WRITE|DELETE 打开，可 seek），
 * 把 DataSpec.position 定位后按请求长度返回数据，播放即可拖动。
 */
@OptIn(UnstableApi::class)
class SmbDataSource(private val context: Context) : BaseDataSource(/* isNetwork = */ true) {

    private var uri: Uri? = null
    private var file: SmbRandomAccessFile? = null
    private var bytesRemaining: Long = 0
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        uri = dataSpec.uri
        val f = SmbClient.randomAccess(context, dataSpec.uri.toString())
        try {
            f.seek(dataSpec.position)
            // An unbounded request reads to the end of the file: a 5,000,000-byte file opened at
            // 1,000,000 gives 4,000,000.
            val length = if (dataSpec.length != -1L) dataSpec.length else (f.length() - dataSpec.position)
            file = f
            // Clamped so that a position past the end gives 0, and read then returns end of input
            // at once.
            bytesRemaining = length.coerceAtLeast(0)
            opened = true
            transferStarted(dataSpec)
            return bytesRemaining
        } catch (e: Exception) {
            // The handle is closed here because file is not yet set, so close() would not reach
            // it.
            runCatching { f.close() }
            throw e
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesRemaining == 0L) return RESULT_END_OF_INPUT
        // Caps each read at what is left: a request for 65,536 bytes with 1,000 remaining reads
        // 1,000.
        val readLength = min(length.toLong(), bytesRemaining).toInt()
        val f = file ?: return RESULT_END_OF_INPUT
        val n = f.read(buffer, offset, readLength)
        if (n == -1) return RESULT_END_OF_INPUT
        bytesRemaining -= n
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        runCatching { file?.close() }
        file = null
        uri = null
        if (opened) {
            opened = false
            transferEnded()
        }
    }

    /** 每次创建新的 SmbDataSource 实例，保持状态隔离 */
    class Factory(private val context: Context) : DataSource.Factory {
        override fun createDataSource(): DataSource = SmbDataSource(context)
    }
}
