/*
 * Immutable pair holding a runtime command together with the result object that belongs to it.
 */
package com.altevel.player

internal data class PendingRuntimeCommand(
    val command: RuntimeCommand,
    val result: RuntimeCommandResult
)
