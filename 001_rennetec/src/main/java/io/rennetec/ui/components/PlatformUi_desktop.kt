package io.rennetec.ui.components

import androidx.compose.runtime.Composable

/**
 * Desktop never shows touch controls.
 */
fun showTouchControls(): Boolean = false

/** Desktop windows have no system bars to adjust. */
@Composable
fun MatchSystemBars(immersive: Boolean) {
}

/** Desktop windows have no display cutout. */
@Composable
fun symmetricCutoutSide(): CutoutSide? = null
