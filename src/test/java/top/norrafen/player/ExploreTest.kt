package top.norrafen.player

import android.provider.DocumentsContract
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import top.norrafen.player.model.MusicScanner

@RunWith(RobolectricTestRunner::class)
class ExploreTest {
    @Test
    fun scan() {
        val tree = TestFolders.create(mapOf("a.wav" to Triple("Alpha", "Ann", 1.0), "Sub/b.wav" to Triple("Beta", "Bob", 1.0)))
        val app = RuntimeEnvironment.getApplication()
        val uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, "Music")
        println("URI $uri")
        try { app.contentResolver.query(uri, null, null, null, null)?.use { c -> println("count ${c.count}") } } catch (e: Exception) { e.printStackTrace() }
        println("SONGS " + MusicScanner.queryFolders(app, listOf(tree.toString())))
    }
}
