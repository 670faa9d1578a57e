/*
 * Pairs a command's id and type with its JSON payload.
 */
package com.altevel.player

import org.json.JSONObject

data class RuntimeCommand(val id: String, val type: String, val payload: JSONObject)
