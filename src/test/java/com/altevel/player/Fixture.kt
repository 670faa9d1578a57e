package com.altevel.player

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import com.altevel.player.host.Screen
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import java.time.Duration
import org.json.JSONArray
import org.junit.After
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the tests share: the player's preferences, manifests, media and a started MainActivity. */
object Fixture {
    /** A small solid PNG. */
    val png: ByteArray
        get() = ByteArrayOutputStream().also { out ->
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, out)
        }.toByteArray()

    fun prefs(name: String = "autumn"): SharedPreferences =
        RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Sets the endpoint (and any other stored values) before the activity starts. */
    fun store(server: TestServer, vararg values: Pair<String, String>) {
        val editor = prefs().edit().putString("endpoint", server.endpoint)
        values.forEach { (key, value) -> editor.putString(key, value) }
        editor.commit()
    }

    fun item(id: String, type: String = "image", seconds: Long = 5, url: String = "/media/$id.png", sha256: String? = null): JSONObject =
        JSONObject().put("mediaId", id).put("url", url).put("type", type).put("durationSeconds", seconds)
            .apply { if (sha256 != null) put("sha256", sha256) }

    fun manifest(vararg items: JSONObject, orientation: String = "LANDSCAPE", template: JSONObject? = null): JSONObject =
        JSONObject().put("playlist", JSONObject().put("items", JSONArray(items.toList()))).put("orientation", orientation)
            .apply { if (template != null) put("template", template) }

    fun paired(token: String, recovery: String, manifest: JSONObject): JSONObject =
        JSONObject().put("deviceToken", token).put("pairing", JSONObject().put("recoveryCredential", recovery)).put("manifest", manifest)

    /** Serves [png] under /media/ and answers the runtime report with no commands. */
    fun media(server: TestServer) {
        server.on("/media/") { TestServer.Answer(200, png) }
        server.on("/api/player/runtime") { TestServer.ok(JSONObject().put("commands", JSONArray())) }
    }

    private val started = mutableListOf<ActivityController<MainActivity>>()

    /**
     * The host clears the main looper between tests; a dispatch that Compose's main-thread
     * dispatcher posted meanwhile (a late network result) is lost, and the dispatcher would wait
     * for it forever. Posting its callback again lets it run what it holds.
     */
    private fun resumeComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as Any
        val callback = dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher) as Runnable
        Handler(Looper.getMainLooper()).post(callback)
    }

    fun start(): ActivityController<MainActivity> {
        resumeComposeDispatcher()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        started += controller
        Screen.current = controller.get()
        Screen.pump(200)
        return controller
    }

    /**
     * Destroys the started activities and lets the main looper run what that posts and the next
     * frames, so that no dispatch of Compose's main-thread dispatcher is left pending when the host
     * resets the looper for the next test (the dispatcher would then never run again in this JVM).
     */
    fun finish() {
        started.forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The host keeps static state from test to test, where a new process would start with none.
        OfflineBridge::class.java.getDeclaredField("current").apply { isAccessible = true }.set(null, null)
        (OfflineBridge::class.java.getDeclaredField("decoded").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        HealingBridge.templateError("")
        HealingBridge.select(null)
    }
}

/** A test of the running player against a local server of its own; it ends both after each test. */
abstract class ServerTest {
    protected val server = TestServer()

    @After
    fun close() {
        Fixture.finish()
        server.close()
    }
}
