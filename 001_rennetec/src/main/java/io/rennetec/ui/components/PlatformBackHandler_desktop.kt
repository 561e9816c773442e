package io.rennetec.ui.components

import androidx.compose.runtime.Composable

/** Desktop has no system back action, so nothing is registered. */
@Composable
fun PlatformBackHandler(enabled: Boolean = true, onBack: () -> Unit) {
}
