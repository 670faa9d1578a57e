/*
 * While the scope is active and the template has a weather widget, polls weather every ten minutes
 * and stores each fetched value in state and preferences.
 */
package com.altevel.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.runWeatherLoop(
    scope: CoroutineScope,
    hasWeatherWidget: Boolean,
    endpoint: String,
    token: MutableState<String>,
    prefs: SharedPreferences,
    weatherValue: MutableState<String>
) {
    if (!hasWeatherWidget) return
    while (scope.isActive) {
        // A failed fetch is dropped, so the last value stays until the next cycle.
        runCatching {
            withContext(Dispatchers.IO) {
                // Trailing slashes are stripped from the endpoint before fetching.
                fetchWeather(endpoint.trimEnd('/'), token.value)
            }
        }.getOrNull()?.let { value ->
            weatherValue.value = value
            prefs.edit().putString("templateWeather", value).apply()
        }
        delay(10 * 60 * 1_000L)
    }
}
