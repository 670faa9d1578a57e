package com.altevel.player

import android.content.Context
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainActivity : ComponentActivity() {
  companion object

  @Composable fun Player() {
  val prefs = remember { getSharedPreferences("autumn", Context.MODE_PRIVATE) }
  // A missing or blank stored endpoint falls back to the default URL.
  val endpoint = remember { prefs.getString("endpoint", "")?.trim().orEmpty().ifBlank { "https://api.player-service.example" } }
  var code by remember { mutableStateOf("") }
  var busy by remember { mutableStateOf(false) }
  var token by remember { mutableStateOf(prefs.getString("token", "")!!) }
  var recovery by remember { mutableStateOf(prefs.getString("recovery", "")!!) }
  var items by remember { mutableStateOf(savedItems(prefs)) }
  var index by remember { mutableIntStateOf(0) }
  var orientation by remember { mutableStateOf(prefs.getString("orientation", "LANDSCAPE")!!) }
  var template by remember { mutableStateOf(savedTemplate(prefs)) }
  var templateAssets by remember { mutableStateOf(template?.let { cachedTemplateAssets(it) }) }
  var templateWarning by remember { mutableStateOf("") }
  var templateWeather by remember { mutableStateOf(prefs.getString("templateWeather", "")!!) }
  var error by remember { mutableStateOf("") }
  var manifestSyncError by remember { mutableStateOf("") }
  // Restore runs only when the token is missing but a recovery code is stored.
  var restoring by remember { mutableStateOf(token.isEmpty() && recovery.isNotEmpty()) }
  var telemetryTick by remember { mutableIntStateOf(0) }
  var telemetry by remember { mutableStateOf(PlaybackTelemetry(if (items.isEmpty()) "IDLE" else "LOADING")) }
  var selfHealingState by remember { mutableStateOf(loadSelfHealingState(prefs)) }
  val playerMutex = remember { Mutex() }

  // Syncs the manifest under the shared lock and applies the stored result; a revoked pairing is thrown as PairingRevokedException.
  suspend fun refreshManifest() {
    // The self-healing loop calls refreshManifest too, so this lock keeps the two from syncing at
    // once or interleaving their state updates.
    playerMutex.withLock {
      syncManifest(prefs, endpoint, token, recovery)
      items = savedItems(prefs)
      // The list may shrink after a sync, so the index restarts at 0; with 5 items at index 4 and
      // 3 items after the sync, getOrNull would otherwise find nothing and show "No assigned
      // content".
      if (index >= items.size) index = 0
      orientation = prefs.getString("orientation", "LANDSCAPE")!!
      template = savedTemplate(prefs)
      templateAssets = template?.let { cachedTemplateAssets(it) }
      templateWarning = ""
      error = ""
    }
  }

  SideEffect { setPlaybackImmersiveMode(token.isNotEmpty()) }
  LaunchedEffect(Unit) { selfHealingState = recordLaunch(prefs, selfHealingState) }
  // This only marks the app stable after 60 s in composition; leaving sooner cancels the effect.
  LaunchedEffect(Unit) { delay(60_000); CrashRecovery.markStable(this@MainActivity) }
  LaunchedEffect(orientation) { requestedOrientation = if (orientation == "PORTRAIT") ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE }
  // Restores a lost token from the stored recovery code.
  LaunchedEffect(token, recovery, endpoint) {
    if (token.isEmpty() && recovery.isNotEmpty()) {
      try {
        restorePairing(prefs, endpoint, recovery)
        items = savedItems(prefs)
        orientation = prefs.getString("orientation", "LANDSCAPE")!!
        template = savedTemplate(prefs)
        templateAssets = template?.let { cachedTemplateAssets(it) }
        templateWarning = ""
        // The token is set last because it switches the screen to playback and starts the polling
        // loop, which should only see state that is already loaded.
        token = prefs.getString("token", "")!!
      } catch (e: Exception) { error = e.message.orEmpty() }
      // This is cleared on failure as well, so a failed restore falls through to the pairing form,
      // which shows the error.
      restoring = false
    }
  }
  if (token.isEmpty()) if (restoring) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(error.ifEmpty { "Restoring Harbor pairing..." }) } else Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
    Image(painter = painterResource(R.drawable.autumn_leaf_logo), contentDescription = "Harbor", modifier = Modifier.size(112.dp))
    Spacer(Modifier.height(12.dp))
    Text("Harbor", style = MaterialTheme.typography.headlineMedium)
    Spacer(Modifier.height(16.dp))
    // Input is capped at 32 characters, and trailing spaces are trimmed when it is submitted.
    OutlinedTextField(value = code, onValueChange = { code = it.trimStart().take(32) }, enabled = !busy, label = { Text("Pairing code") }, singleLine = true, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, keyboardType = KeyboardType.Ascii))
    Spacer(Modifier.height(12.dp))
    Button(enabled = code.isNotBlank() && !busy, onClick = {
        busy = true; error = ""
        lifecycleScope.launch {
            try {
                pairDevice(prefs, endpoint, code.trim())
                recovery = prefs.getString("recovery", "")!!
                items = savedItems(prefs)
                orientation = prefs.getString("orientation", "LANDSCAPE")!!
                template = savedTemplate(prefs)
                templateAssets = template?.let { cachedTemplateAssets(it) }
                templateWarning = ""
                // As with restore, the token is assigned last, after the paired state has been
                // loaded.
                token = prefs.getString("token", "")!!
            } catch (e: Exception) { error = e.message ?: "Pairing failed. Check internet." }
            busy = false
        }
    }) { Text(if (busy) "Pairing..." else "Pair") }
    if (error.isNotBlank()) {
      Spacer(Modifier.height(12.dp))
      Text(error, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
    }
  } else {
    // Polls the manifest until the pairing is revoked.
    LaunchedEffect(token) {
        while (isActive) {
            try {
                refreshManifest()
                manifestSyncError = ""
            } catch (e: PairingRevokedException) {
                clearPairing(prefs)
                token = ""; recovery = ""; items = emptyList(); error = "Pairing was revoked from Harbor Admin."
                // Clearing the token switches to the pairing screen, and returning ends polling
                // without another delay.
                return@LaunchedEffect
            } catch (e: Exception) {
                // Any other failure keeps the loop running and keeps the last applied manifest,
                // recording only the exception class name.
                manifestSyncError = "Manifest sync failed: ${e.javaClass.simpleName}"
            }
            delay(20_000)
        }
    }
    // Reports playback health and applies self-healing actions while paired.
    LaunchedEffect(token, endpoint) {
        // Telemetry is passed as a getter, so the loop reads the current value on each call rather
        // than the value from when it launched.
        runSelfHealingLoop(prefs, endpoint, token, { telemetry }, { selfHealingState = it }, { telemetryTick++ }) { refreshManifest() }
    }
    val hasWeatherWidget = template?.widgets?.any { it.type == "weather-widget" } == true
    LaunchedEffect(template?.id, template?.widgets, hasWeatherWidget, endpoint, token) {
        if (!hasWeatherWidget) return@LaunchedEffect
        val summary = runCatching { fetchWeatherSummary(endpoint, token) }.getOrNull()
        // A failed or blank fetch keeps the previously cached summary.
        if (!summary.isNullOrBlank()) { templateWeather = summary; prefs.edit().putString("templateWeather", summary).apply() }
    }
    // Telemetry resets whenever the current item changes, so a new item starts as LOADING and a
    // missing one as IDLE.
    LaunchedEffect(items, index) { telemetry = PlaybackTelemetry(if (items.getOrNull(index) == null) "IDLE" else "LOADING") }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    val item = items.getOrNull(index)
    if (item != null) {
        // This wraps back to the first item, so with 3 items index 2 becomes 0; the emptiness
        // check avoids a modulo by zero.
        val onEnded: () -> Unit = { if (items.isNotEmpty()) index = (index + 1) % items.size }
        val onTelemetry: (PlaybackTelemetry) -> Unit = { telemetry = it }
        // Bumping telemetryTick rebuilds the media surface even when the item is unchanged, which
        // lets the self-healing loop force a restart.
        key(telemetryTick, item.mediaId, item.url) {
          val runtimeTemplate = template
          val runtimeTemplateAssets = templateAssets
          if (runtimeTemplate != null && runtimeTemplateAssets != null) TemplateRuntimeSurface(
            runtimeTemplate,
            runtimeTemplateAssets,
            item,
            token,
            templateWeather,
            onEnded,
            onTelemetry,
            { templateWarning = it }
          ) else FullScreenMedia(
            item,
            token,
            onEnded,
            onTelemetry
          )
        }
        // The banner appears only when a template is set, its assets could not be loaded, and the
        // runtime reported a warning.
        if (template != null && templateAssets == null && templateWarning.isNotEmpty()) Text("Template unavailable", modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp), color = MaterialTheme.colorScheme.error)
    } else Text("No assigned content", modifier = Modifier.align(Alignment.Center))
  }
  }
  }
}
