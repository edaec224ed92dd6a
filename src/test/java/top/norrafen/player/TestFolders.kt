/*
 * Stands in for a device's document provider: a ContentProvider that serves tree and document URIs
 * over a temporary folder. create writes one WAV tone per entry under root/Music and registers the
 * provider. It also registers each file's tags with ShadowMediaMetadataRetriever under that file's
 * document URI. library goes one step further and adds the tree to FolderStore, scans it and saves
 * the result in SongCache. query and openFile turn a document id, a path relative to root, back
 * into a File, so both depend on the root set by the latest create.
 */
package top.norrafen.player

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric
import top.norrafen.player.data.FolderStore
import top.norrafen.player.data.SongCache
import top.norrafen.player.model.MusicScanner
import top.norrafen.player.model.Song
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * A device's folder picker and storage for the tests: document URIs over a temporary
 * folder, with the tags of each audio file registered the way MediaMetadataRetriever reads them.
 */
class TestFolders : ContentProvider() {
    companion object {
        const val AUTHORITY = "top.norrafen.player.test.documents"
        /**
         * Set by each create; reading it before the first create throws
         * UninitializedPropertyAccessException.
         */
        lateinit var root: File

        /** Makes a folder "Music" holding [songs] (relative path → title, artist, seconds). */
        fun create(songs: Map<String, Triple<String, String, Double>>): Uri {
            // A new temporary folder each call, so no files carry over from an earlier test.
            root = Files.createTempDirectory("music").toFile()
            val music = File(root, "Music").apply { mkdirs() }
            Robolectric.setupContentProvider(TestFolders::class.java, AUTHORITY)
            for ((path, tags) in songs) {
                // Parent folders are made for nested paths such as "Rock/x.wav"; each file is a
                // real tone of the given length.
                val f = File(music, path).apply { parentFile!!.mkdirs(); writeBytes(Wav.tone(tags.third)) }
                // The tags are keyed by the document URI, so only a retriever opened on that same
                // URI sees them.
                tag(documentUri(f), tags)
            }
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "Music")
        }

        /** A library an earlier scan left: three songs of [seconds] in "Music", cached and listed. */
        fun library(seconds: Double = 30.0): List<Song> {
            val app = RuntimeEnvironment.getApplication()
            val tree = create(mapOf(
                "a.wav" to Triple("Alpha", "Ann", seconds),
                "b.wav" to Triple("Beta", "Bob", seconds),
                "c.wav" to Triple("Gamma", "Gus", seconds),
            ))
            FolderStore.add(app, tree)
            // Scans the tree and caches the result before returning it, so tests start with a
            // library already listed.
            return MusicScanner.queryFolders(app, listOf(tree.toString())).also { SongCache.save(app, it) }
        }

        /**
         * The document id is the path relative to root, e.g. "Music/a.wav" for a.wav.
         */
        fun documentUri(f: File): Uri = DocumentsContract.buildDocumentUriUsingTree(
            DocumentsContract.buildTreeDocumentUri(AUTHORITY, "Music"), f.relativeTo(root).path
        )

        private fun tag(uri: Uri, tags: Triple<String, String, Double>) {
            val source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri)
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, tags.first)
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags.second)
            // Seconds become whole milliseconds as text: 30.0 gives "30000".
            ShadowMediaMetadataRetriever.addMetadata(
                source, MediaMetadataRetriever.METADATA_KEY_DURATION, (tags.third * 1000).toLong().toString()
            )
        }
    }

    private val columns = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE)

    private fun row(c: MatrixCursor, f: File) {
        // Columns are the relative path as id, the file name, the MIME type (a folder type or
        // audio/wav) and the byte length.
        c.addRow(arrayOf(f.relativeTo(root).path, f.name,
            if (f.isDirectory) Document.MIME_TYPE_DIR else "audio/wav", f.length()))
    }

    override fun onCreate() = true

    /** A document, or with ".../children" the documents inside it. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val c = MatrixCursor(columns)
        val doc = File(root, DocumentsContract.getDocumentId(uri))
        // Children are sorted by path, so a.wav, b.wav and c.wav come back in that order.
        if (uri.lastPathSegment == "children") doc.listFiles()!!.sorted().forEach { row(c, it) } else row(c, doc)
        return c
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "audio/wav"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
