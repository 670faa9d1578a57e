package com.dorsario.compatdonor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun AutumnTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}

@Composable
fun DonorScreen() {
    // The surface gives the theme's surface colour and its matching content colour for the text.
    Surface(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Autumn")
        }
    }
}
