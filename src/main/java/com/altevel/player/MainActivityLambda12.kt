package com.altevel.player

import android.content.SharedPreferences

/**
 * Holds the values captured for one callback and forwards them on each call. The state holders are
 * shared objects, so writes made through them reach every reader. The pair code is a plain String
 * fixed when this object is built.
 */
internal class MainActivityLambda12(
    private val `$templateCatalogName`: androidx.compose.runtime.MutableState<String>,
    private val `$displayName`: androidx.compose.runtime.MutableState<String>,
    private val `$publicPairCode`: String,
    private val `$activity`: MainActivity,
    private val `$prefs`: SharedPreferences,
    private val `$deviceLabel`: androidx.compose.runtime.MutableState<String>,
    private val `$publicPairingState`: androidx.compose.runtime.MutableState<String>,
    private val `$publicPairingPlayerId`: androidx.compose.runtime.MutableState<String>,
    private val `$publicPairingCredential`: androidx.compose.runtime.MutableState<String>,
    private val `$publicPairingCredentialName`: androidx.compose.runtime.MutableState<String>,
    private val `$publicPairingClientId`: androidx.compose.runtime.MutableState<String>,
    private val `$publicPairingError`: androidx.compose.runtime.MutableState<String>,
    private val `$publicPairingMessage`: androidx.compose.runtime.MutableState<String>
) : kotlin.jvm.functions.Function0<Unit> {
    /**
     * Arguments go in constructor order. Keep this list aligned with the runLambda12 parameters.
     */
    override fun invoke() = MainActivity.runLambda12(`$templateCatalogName`, `$displayName`, `$publicPairCode`, `$activity`, `$prefs`, `$deviceLabel`, `$publicPairingState`, `$publicPairingPlayerId`, `$publicPairingCredential`, `$publicPairingCredentialName`, `$publicPairingClientId`, `$publicPairingError`, `$publicPairingMessage`)
}
