package com.altevel.player

import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainActivity : ComponentActivity() {

    private fun writeFlag(state: MutableState<Boolean>, z: Boolean) { state.value = z }

    private fun readCounter(state: MutableIntState): Int = state.intValue

    private fun writeCounter(state: MutableIntState, i: Int) { state.intValue = i }

    private fun readTelemetry(state: MutableState<PlaybackTelemetry>): PlaybackTelemetry = state.value

    // Every telemetry update is also reported to the self-healing bridge.
    private fun writeTelemetry(state: MutableState<PlaybackTelemetry>, telemetry: PlaybackTelemetry) {
        HealingBridge.observe(telemetry)
        state.value = telemetry
    }

    private fun readHealing(state: MutableState<SelfHealingState>): SelfHealingState = state.value

    private fun writeHealing(state: MutableState<SelfHealingState>, healing: SelfHealingState) { state.value = healing }

    private fun readCode(state: MutableState<String>): String = state.value

    private fun writeCode(state: MutableState<String>, s: String) { state.value = s }

    private fun onPairSubmit(preferences: SharedPreferences, code: MutableState<String>, endpoint: String, token: MutableState<String>, recovery: MutableState<String>, status: MutableState<String>, pairing: MutableState<Boolean>, items: MutableState<List<PlaylistItem>>, template: MutableState<DisplayTemplate?>, templateAssets: MutableState<TemplateAssets?>, templateStatus: MutableState<String>, orientation: MutableState<String>) {
        if (pairing.value || code.value.isBlank()) return
        pairing.value = true
        Thread({
            try {
                val base = endpoint.trimEnd(*charArrayOf())
                val response = pairDevice(base, code.value.trim(), recovery.value)
                val storedRecovery = response.recoveryCredential.ifEmpty { recovery.value }
                var openedAssets: TemplateAssets? = null
                var templateError = ""
                response.template?.let { metadata ->
                    try {
                        openedAssets = ensureTemplateAssets(metadata, response.deviceToken)
                    } catch (e: Exception) {
                        templateError = e.message ?: "Template asset failed"
                        openedAssets = cachedTemplateAssets(metadata)
                    }
                }
                val committed = preferences.edit()
                    .putString("endpoint", base)
                    .putString("token", response.deviceToken)
                    .putString("recovery", storedRecovery)
                    .commit()
                runOnUiThread {
                    token.value = response.deviceToken
                    recovery.value = storedRecovery
                    items.value = response.items
                    saveItems(preferences, response.items)
                    applyOrientation(preferences, orientation, response)
                    applyTemplateResponse(preferences, this, template, templateStatus, templateAssets, response, openedAssets, templateError)
                    status.value = if (committed) "" else "Connected, but persistent credential storage failed."
                    pairing.value = false
                }
            } catch (e: Exception) { runOnUiThread { pairing.value = false; status.value = pairingErrorMessage(e) } }
        }).start()
    }

    private fun advanceIndex(items: MutableState<List<PlaylistItem>>, index: MutableIntState) { if (items.value.isNotEmpty()) index.intValue = (index.intValue + 1) % items.value.size }

    private suspend fun refreshManifest(refreshMutex: Mutex, preferences: SharedPreferences, endpoint: String, token: MutableState<String>, recovery: MutableState<String>, status: MutableState<String>, items: MutableState<List<PlaylistItem>>, index: MutableIntState, orientation: MutableState<String>, template: MutableState<DisplayTemplate?>, templateStatus: MutableState<String>, templateAssets: MutableState<TemplateAssets?>) = refreshMutex.withLock {
        val latest = withContext(Dispatchers.IO) { heartbeat(endpoint.trimEnd(*charArrayOf()), token.value) }
        val metadata = latest.template
        var openedAssets: TemplateAssets? = null
        var templateError = ""
        if (latest.templatePresent && metadata != null) {
            try {
                openedAssets = withContext(Dispatchers.IO) {
                    ensureTemplateAssets(metadata, token.value)
                }
            } catch (e: Exception) {
                templateError = e.message ?: "Template asset failed"
                openedAssets = cachedTemplateAssets(metadata)
            }
        }
        if (latest.recoveryCredential.isNotEmpty() && latest.recoveryCredential != recovery.value) {
            if (preferences.edit().putString("recovery", latest.recoveryCredential).commit()) recovery.value = latest.recoveryCredential
            else status.value = "Pairing is active, but recovery migration could not be stored."
        }
        if (latest.items != items.value) { items.value = latest.items; index.intValue = 0; saveItems(preferences, latest.items) }
        applyOrientation(preferences, orientation, latest)
        applyTemplateResponse(preferences, this, template, templateStatus, templateAssets, latest, openedAssets, templateError)
        latest
    }

}
