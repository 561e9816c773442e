package io.rennetec.ui.components

import androidx.compose.runtime.Composable

/** Desktop has no system back action, so nothing is registered. */
@Composable
actual fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
}
