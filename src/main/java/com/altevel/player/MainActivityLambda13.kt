package com.altevel.player

/**
 * Here the pairing state is an integer state holder, not the String state used elsewhere.
 */
internal class MainActivityLambda13(
    private val `$publicPairingPlayerId`: androidx.compose.runtime.MutableState<String>,
    private val `$publicPairingState`: androidx.compose.runtime.MutableIntState
) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() = MainActivity.runLambda13(`$publicPairingPlayerId`, `$publicPairingState`)
}
