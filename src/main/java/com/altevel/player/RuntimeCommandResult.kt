/*
 * Reports a command's outcome by id and status, and builds a JSON object with an optional error
 * and result.
 */
package com.altevel.player

import org.json.JSONException
import org.json.JSONObject

data class RuntimeCommandResult(
    val id: String,
    val status: String,
    val error: String = "",
    val result: JSONObject? = null
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("status", status)
        .apply {
            // A blank error and a null result are left out, and the error is cut to 500
            // characters.
            if (error.isNotBlank()) {
                put("error", error.take(500))
            }
            if (result != null) {
                put("result", result)
            }
        }
}
