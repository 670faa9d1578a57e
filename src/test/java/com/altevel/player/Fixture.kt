package com.altevel.player

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.altevel.player.host.Screen
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** What the tests share: the player's preferences, manifests, media and a started MainActivity. */
object Fixture {
    /** A 2x2 PNG. */
    val png: ByteArray = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAEklEQVR4nGP4z8DAwMDAxMDAAAAmCQIBhAnfuwAAAABJRU5ErkJggg==", Base64.DEFAULT)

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

    fun start(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen.current = controller.get()
        Screen.pump(200)
        return controller
    }
}
