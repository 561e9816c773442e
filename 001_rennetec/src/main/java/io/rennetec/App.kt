/*
 * Wraps the whole navigation tree in the app theme, so every screen inherits it.
 */
package io.rennetec

import androidx.compose.runtime.Composable
import io.rennetec.ui.navigation.RenneTecApp
import io.rennetec.ui.theme.RenneTecTheme

@Composable
fun App() {
	RenneTecTheme {
		RenneTecApp()
	}
}
