package com.altevel.player

import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.altevel.migration.MigrationStartup
import java.io.File
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  /**
   * Held as a Lazy so onDestroy can test isInitialized without building the cache just to release
   * it. SimpleCache locks its folder until released.
   */
  private val mediaCacheDelegate: Lazy<SimpleCache> = lazy {
    val cacheDir = File(cacheDir, "autumn-media-cache")
    SimpleCache(
      cacheDir,
      LeastRecentlyUsedCacheEvictor(MediaCacheBytes),
      StandaloneDatabaseProvider(this)
    )
  }
  private val mediaCache by mediaCacheDelegate

  fun autumnCacheQrResponse(base: String, response: JSONObject) {
    val data = parsePlayerResponse(base, response)
    val prefs = getSharedPreferences("autumn", MODE_PRIVATE)
    saveItems(prefs, data.items)
    // A null template clears the stored one, so a previous template is not left behind.
    if (data.template == null) prefs.edit().remove("displayTemplate").apply() else saveTemplate(prefs, data.template)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // When migration startup takes over, the player UI and QR pairing are skipped, but TrialBridge
    // is still installed.
    if (MigrationStartup.enter(this)) {
      TrialBridge.install(this)
      return
    }
    setContent { Player() }
    QrPairingController.install(this)
    TrialBridge.install(this)
  }

  override fun onDestroy() {
    TrialBridge.dispose(this)
    QrPairingController.dispose(this)
    // Only release the cache if it was ever created; failures on release are ignored.
    if (mediaCacheDelegate.isInitialized()) runCatching { mediaCache.release() }
    super.onDestroy()
  }

  override fun onResume() {
    super.onResume()
    applyPlaybackImmersiveMode()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) applyPlaybackImmersiveMode()
  }

  companion object
}
