/*
 * Collects Song records from SAF document trees and a configured SMB library, then returns them
 * sorted by title. For each tree, collect recurses through directories, children queries the
 * provider for the direct child documents of one directory, and readSong reads each audio file's
 * duration, title, artist and album. SMB folders are walked by collectSmb and turned into Songs by
 * smbSong without reading any metadata, so their duration is 0. One seen set of URI strings is
 * shared across every source, so a URI reached twice is added once, and isAudio filters by
 * extension for both sources.
 */
package top.norrafen.player.model

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import java.text.Collator
import java.util.Locale
import top.norrafen.player.smb.SmbClient
import top.norrafen.player.smb.SmbStore
import top.norrafen.player.tr

/**
 * 对用户添加的“音乐文件夹”（SAF 树 Uri）直接递归枚举音频文件，并用
 * [MediaMetadataRetriever] 读取元数据；另外扫描已配置的 SMB 远程库。
 */
object MusicScanner {

    fun queryFolders(context: Context, trees: List<String>): List<Song> {
        val out = ArrayList<Song>()
        val seen = HashSet<String>()
        for (t in trees) {
            val tree = Uri.parse(t) ?: continue
            // 根文件夹名只取一次，子目录直接用其自身名称
            val folder = displayName(context, tree, isTree = true)
            // runCatching means a failure inside one tree stops only that tree; songs already
            // added stay in out, and the next tree is still scanned.
            runCatching { collect(context, tree, null, folder, out, seen) }
        }
        // SMB 远程库
        SmbStore.load(context)?.let { cfg ->
            runCatching { collectSmb(context, cfg.baseUrl, cfg.share, out, seen, 0) }
        }
        // sortedWith is stable, so songs with equal titles keep the order they were found in.
        val cmp = Collator.getInstance(Locale.getDefault())
        return out.sortedWith(Comparator { a, b -> cmp.compare(a.title, b.title) })
    }

    // dirDocId 为 null 表示 dir 是树的根，用 getTreeDocumentId 取其 docId；
    // 子目录递归时直接传入 getDocumentId(child)。
    private fun collect(
        context: Context,
        dir: Uri,
        dirDocId: String?,
        folderName: String,
        out: MutableList<Song>,
        seen: MutableSet<String>
    ) {
        for (c in children(context, dir, dirDocId)) {
            if (c.isDir) {
                // Passing the child's own document id stops children from calling
                // getTreeDocumentId, which would return the tree root's id for a child URI and
                // list the root again.
                collect(context, c.uri, DocumentsContract.getDocumentId(c.uri), c.name, out, seen)
            } else if (isAudio(c.name) && seen.add(c.uri.toString())) {
                readSong(context, c, folderName)?.let { out.add(it) }
            }
        }
    }

    // 列出目录的直接子项；查询出错时返回已读到的部分
    private fun children(context: Context, dir: Uri, dirDocId: String?): List<Child> {
        // When the directory id can't be resolved, the directory counts as empty.
        val docId = dirDocId ?: runCatching { DocumentsContract.getTreeDocumentId(dir) }
            .getOrNull() ?: return emptyList()
        val uri = DocumentsContract.buildChildDocumentsUriUsingTree(dir, docId)
        val out = ArrayList<Child>()
        runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_SIZE
                ),
                null, null, null
            )?.use { c ->
                while (c.moveToNext()) {
                    // Rows without an id or a name are skipped, a missing MIME type counts as a
                    // file, and a null size becomes 0.
                    val childDoc = c.getString(0) ?: continue
                    val name = c.getString(1) ?: continue
                    val mime = c.getString(2) ?: ""
                    val size = if (c.isNull(3)) 0L else c.getLong(3)
                    val isDir = mime == DocumentsContract.Document.MIME_TYPE_DIR
                    out.add(
                        Child(
                            DocumentsContract.buildDocumentUriUsingTree(dir, childDoc),
                            name, isDir, size
                        )
                    )
                }
            }
        }
        return out
    }

    private fun readSong(context: Context, c: Child, folder: String): Song? {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(context, c.uri)
            val duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            // The return still passes through finally, so the retriever is released; songs without
            // a positive duration are left out.
            if (duration <= 0L) return null
            val title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                ?.takeIf { it.isNotBlank() }
                ?: c.name.substringBeforeLast('.').ifBlank { c.name }
            val artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                ?.takeIf { it.isNotBlank() } ?: tr("未知艺术家", "Unknown artist")
            val album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) ?: ""
            // id 由 uri 的哈希派生
            val id = c.uri.toString().hashCode().toLong()
            Song(id, c.uri.toString(), title, artist, duration, c.size, album, 0L, folder)
        } catch (_: Exception) {
            null
        } finally {
            runCatching { mmr.release() }
        }
    }

    private fun isAudio(name: String): Boolean {
        val lower = name.lowercase(Locale.ROOT)
        // The name is lowercased first, so "Song.FLAC" matches ".flac".
        return AUDIO_EXT.any { lower.endsWith(it) }
    }

    private val AUDIO_EXT =
        arrayOf(".mp3", ".flac", ".m4a", ".aac", ".wav", ".ogg", ".opus", ".wma", ".ape")

    // ----- SMB 远程库 -----

    private fun collectSmb(
        context: Context, url: String, folder: String,
        out: MutableList<Song>, seen: MutableSet<String>, depth: Int
    ) {
        // depth starts at 0 for the share root, so at most nine levels are listed.
        if (depth > 8) return
        // A listing failure skips only this folder and its subfolders.
        val entries = runCatching { SmbClient.listFiles(context, url) }.getOrNull() ?: return
        for (f in entries) {
            val name = f.name.trimEnd('/')
            if (name.isEmpty() || name == "." || name == "..") continue
            val child = f.url.toString()
            // If the directory check throws, the entry is treated as a file.
            val isDir = runCatching { f.isDirectory }.getOrDefault(false)
            if (isDir) {
                // The folder label grows per level, e.g. "music" and "rock" give "music/rock".
                collectSmb(context, child, "$folder/$name", out, seen, depth + 1)
            } else if (isAudio(name) && seen.add(child)) {
                val size = runCatching { f.length() }.getOrDefault(0L)
                out.add(smbSong(child, name, size, folder))
            }
        }
    }

    private fun smbSong(url: String, name: String, size: Long, folder: String): Song {
        val id = url.hashCode().toLong()
        val title = name.substringBeforeLast('.').ifBlank { name }
        val artist = tr("未知艺术家", "Unknown artist")
        return Song(id, url, title, artist, 0L, size, "", 0L, folder)
    }

    /**
     * Falls back in order: the provider's display name, then the part of docId after the last ':'
     * and '/' (e.g. "a:b/c" gives "c"), then the default label.
     */
    private fun displayName(context: Context, uri: Uri, isTree: Boolean): String {
        val docId = runCatching {
            if (isTree) DocumentsContract.getTreeDocumentId(uri) else DocumentsContract.getDocumentId(uri)
        }.getOrNull() ?: return tr("音乐", "Music")
        val docUri = DocumentsContract.buildDocumentUriUsingTree(uri, docId)
        val queried = runCatching {
            context.contentResolver.query(docUri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()
        return queried ?: docId.substringAfterLast(':').substringAfterLast('/').ifBlank { tr("音乐", "Music") }
    }

    /**
     * One row from a directory listing; size is 0 when the provider gives none.
     */
    private data class Child(val uri: Uri, val name: String, val isDir: Boolean, val size: Long)
}
