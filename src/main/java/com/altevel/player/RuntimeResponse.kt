/*
 * Posts the payload to base plus /api/player/runtime with the token's current value, returning
 * postJson's nullable JSON.
 */
package com.altevel.player

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun MainActivity.runtimeResponse(
    base: String,
    payload: JSONObject,
    token: MutableState<String>
): JSONObject? = postJson("$base/api/player/runtime", payload, token.value)
