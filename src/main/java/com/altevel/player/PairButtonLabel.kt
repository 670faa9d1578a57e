/*
 * Renders the pair button's text inside a row, showing a connecting message while the shared
 * pairing flag is true.
 */
package com.altevel.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.PairButtonLabel(pairingInProgress: MutableState<Boolean>) {
    Text(
        if (pairingInProgress.value) "Connecting..."
        else "Pair"
    )
}
