/*
 * Tests the offline store both through the running player and directly. Media whose sha256 matches
 * is kept as a blob with a snapshot, and it plays after a restart with no server. Media with a
 * mismatched hash is refused, and no snapshot is written. The store itself rejects bad file names,
 * wrong sizes or hashes, snapshots of other owners and a budget above its limit.
 */
package com.altevel.player

import com.altevel.player.Fixture.item
import com.altevel.player.Fixture.manifest
import com.altevel.player.TestServer.Companion.ok
import com.altevel.player.host.Screen
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineStoreTest : ServerTest() {
    /**
     * Each runtime report carries a cache object. The tests follow the player's cache state
     * through these, in the order they were sent.
     */
    private fun caches() = server.calls("/api/player/runtime").map { it.body.getJSONObject("cache") }

    /**
     * The directory the running player keeps its stores in.
     */
    private fun offline() = File(RuntimeEnvironment.getApplication().filesDir, "offline-playlists")

    @Test
    fun verifiedBlobsAndASnapshotAreKeptAndAColdStartWithoutTheServerPlaysThem() {
        val hash = OfflineStore.sha(Fixture.png)
        Fixture.media(server)
        server.on("/api/player/heartbeat") { ok(JSONObject().put("manifest", manifest(item("a", seconds = 60, sha256 = hash)))) }
        Fixture.store(server, "token" to "tok-1", "recovery" to "rec-1")
        Fixture.start()
        Screen.until(60_000) { caches().any { it.optString("currentContentStatus") == "COMPLETE_VERIFIED_FILE" } }
        val cache = caches().last()
        assertEquals(listOf("VERIFIED_PLAYLIST", true, 1), listOf(cache.getString("status"), cache.getBoolean("coldStartSupported"), cache.getInt("downloadedFiles")))
        // single() asserts that the player made exactly one store directory. It must hold the blob
        // named by the hash and one snapshot.
        val names = offline().listFiles()!!.single().list()!!.toList()
        assertTrue(names.contains("$hash.blob"))
        assertEquals(1, names.count { it.endsWith(".snapshot") })
        // The playlist kept in preferences now refers to a local file: URL.
        assertTrue(Fixture.prefs().getString("playlist", "")!!.contains("file:"))

        // Ending the activity and closing the server, then starting again, gives a start with no
        // network. The content description check shows that the image is still drawn.
        Fixture.finish()
        server.close()
        val activity = Fixture.start().get()
        Screen.pump(3_000)
        assertFalse(Screen.shows(activity, "No assigned content"))
        assertTrue(Screen.nodes(activity).any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Brightleaf content") })
    }

    @Test
    fun aBlobWhoseHashDoesNotMatchIsRefused() {
        Fixture.media(server)
        // This sha256 is not the hash of the served PNG, so the download has to end in
        // HASH_MISMATCH.
        server.on("/api/player/heartbeat") { ok(JSONObject().put("manifest", manifest(item("a", sha256 = "0".repeat(64))))) }
        Fixture.store(server, "token" to "tok-1", "recovery" to "rec-1")
        val activity = Fixture.start().get()
        Screen.until(60_000) { caches().any { it.optString("lastDownloadError") == "HASH_MISMATCH" } }
        assertEquals("ERROR", caches().last { it.optString("lastDownloadError") == "HASH_MISMATCH" }.getString("downloadState"))
        assertTrue(Screen.shows(activity, "No assigned content"))
        // No snapshot is written anywhere once the only blob fails its check.
        assertTrue(offline().walk().none { it.name.endsWith(".snapshot") })
    }

    @Test
    fun theStoreChecksNamesSizesAndHashesAndRestoresTheNewestValidSnapshotOfItsOwner() {
        val root = File(RuntimeEnvironment.getApplication().filesDir, "store")
        val store = OfflineStore(root, "owner", server.endpoint, "tok-1")
        // Each of these is refused: a path that climbs out of the store, a name with another
        // suffix, and a .blob name whose stem is not a hash.
        for (name in listOf("../escape.blob", "notes.txt", "ABC.blob")) {
            assertEquals("INVALID_STORAGE_NAME", runCatching { store.child(name) }.exceptionOrNull()?.message)
        }
        val bytes = "media".toByteArray()
        val hash = OfflineStore.sha(bytes)
        File(root, "$hash.blob").writeBytes(bytes)
        fun entry(size: Int, sha: String) = JSONObject().put("url", "${server.endpoint}/a").put("file", "$hash.blob").put("size", size).put("sha256", sha)
        fun snapshot(owner: String, vararg files: JSONObject) = JSONObject().put("owner", owner).put("id", "id-${files.size}")
            .put("manifest", JSONObject()).put("files", JSONArray(files.toList()))
        // These four cases show how the second argument works. A size mismatch fails even when it
        // is false, while a wrong hash fails only when it is true.
        assertTrue(store.valid(snapshot("owner", entry(bytes.size, hash)), true))
        assertFalse(store.valid(snapshot("owner", entry(bytes.size + 1, hash)), false))
        assertFalse(store.valid(snapshot("owner", entry(bytes.size, "1".repeat(64))), true))
        assertTrue(store.valid(snapshot("owner", entry(bytes.size, "1".repeat(64))), false))

        // Names are zero-padded to 20 digits, so 1, 2 and 3 sort in order. Snapshot 3 is the
        // newest but belongs to another owner. Snapshot 2 lists an entry whose hash the blob does
        // not have. So restore falls back to snapshot 1, whose id is id-1 because it has one file.
        File(root, "%020d.snapshot".format(1)).writeText(snapshot("owner", entry(bytes.size, hash)).toString())
        File(root, "%020d.snapshot".format(2)).writeText(snapshot("owner", entry(bytes.size, "1".repeat(64)), entry(bytes.size, hash)).toString())
        File(root, "%020d.snapshot".format(3)).writeText(snapshot("someone else", entry(bytes.size, hash)).toString())
        val restored = OfflineStore(root, "owner", server.endpoint, "tok-1").restore()
        assertEquals("id-1", restored.getString("id"))
        // An owner with no snapshots gets null rather than an exception.
        assertNull(OfflineStore(root, "nobody", server.endpoint, "tok-1").restore())
        // A budget one above BUDGET is refused as soon as the store is built.
        assertEquals("INVALID_STORAGE_LIMIT", runCatching { OfflineStore(root, "owner", "", "", OfflineStore.BUDGET + 1, 0) }.exceptionOrNull()?.message)
        assertTrue(runCatching { store.child("x.blob") }.exceptionOrNull() is IOException)
    }
}
