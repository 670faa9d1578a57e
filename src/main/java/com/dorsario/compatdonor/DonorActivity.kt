/*
 * Compose activity whose onCreate renders DonorScreen inside AutumnTheme. It keeps no state of its
 * own.
 */
package com.dorsario.compatdonor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class DonorActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AutumnTheme { DonorScreen() } }
    }
}
