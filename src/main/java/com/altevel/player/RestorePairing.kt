/*
 * Re-establishes a device pairing from a saved recovery credential and reports progress and
 * results through the caller's Compose state holders. Each pass fetches a restore response off the
 * main thread and may download template assets. It then persists the new token and credential and
 * pushes items, orientation and template into state. Revocation clears everything, a
 * required-pairing response stops with a prompt, and any other failure keeps the credentials and
 * retries.
 */
package com.altevel.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.altevel.player.MainActivity.Companion.applyOrientation
import com.altevel.player.MainActivity.Companion.applyTemplateResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Restores pairing with the saved recovery credential, retrying every 20 seconds while the scope is active. */
internal suspend fun CoroutineScope.restorePairing(
    endpoint: String,
    prefs: SharedPreferences,
    activity: MainActivity,
    token: MutableState<String>,
    recovery: MutableState<String>,
    recovering: MutableState<Boolean>,
    items: MutableState<List<PlaylistItem>>,
    screenOrientation: MutableState<String>,
    displayTemplate: MutableState<DisplayTemplate?>,
    templateError: MutableState<String>,
    templateAssets: MutableState<TemplateAssets?>,
    error: MutableState<String>,
) {
    // There is nothing to restore when a token already exists or no credential was saved, but the
    // recovering flag is still cleared.
    if (token.value.isNotEmpty() || recovery.value.isEmpty()) {
        recovering.value = false
        return
    }
    recovering.value = true
    while (isActive) {
        try {
            // Trailing slashes are stripped so the stored endpoint and the request base match, for
            // example "host/" becomes "host".
            val base = endpoint.trimEnd('/')
            val restored = withContext(Dispatchers.IO) { restorePairingResponse(activity, base, recovery) }
            var assets: TemplateAssets? = null
            var assetError = ""
            restored.template?.let { template ->
                try {
                    assets = withContext(Dispatchers.IO) {
                        ensureDownloadedTemplateAssets(activity, template, restored)
                    }
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown first because CancellationException is also an
                    // Exception and would otherwise be swallowed below.
                    throw cancelled
                } catch (exception: Exception) {
                    // An asset failure does not stop the restore: the message is kept and
                    // previously cached assets are used instead.
                    assetError = exception.message ?: "Template asset failed"
                    assets = activity.cachedTemplateAssets(template)
                }
            }
            // The old credential is kept when the response carries an empty one.
            val recoveryCredential = restored.recoveryCredential.ifEmpty { recovery.value }
            val stored = prefs.edit()
                .putString("endpoint", base)
                .putString("token", restored.deviceToken)
                .putString("recovery", recoveryCredential)
                .commit()
            // commit writes synchronously and returns false on failure, so check throws
            // IllegalStateException, which the generic catch turns into a retry.
            check(stored) { "Pairing credentials could not be stored" }
            items.value = restored.items
            activity.saveItems(prefs, restored.items)
            applyOrientation(prefs, screenOrientation, restored)
            applyTemplateResponse(
                prefs,
                activity,
                displayTemplate,
                templateError,
                templateAssets,
                restored,
                assets,
                assetError,
            )
            // The state holders change only after persistence succeeds.
            recovery.value = recoveryCredential
            token.value = restored.deviceToken
            error.value = ""
            recovering.value = false
            return
        } catch (revoked: PairingRevokedException) {
            activity.clearPairing(prefs)
            recovery.value = ""
            token.value = ""
            items.value = emptyList()
            error.value = "Pairing was revoked from Autumn Admin."
            recovering.value = false
            return
        } catch (required: PairingRequiredException) {
            error.value = "Enter the pairing code from Autumn Admin."
            recovering.value = false
            return
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            error.value = "Restoring pairing. Credentials were preserved; retrying..."
        }
        // This is reached only after a generic failure, because every other branch returns or
        // rethrows.
        delay(20_000)
    }
}
