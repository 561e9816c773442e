/*
 * Desktop entry points; both MainView and the preview just render App.
 */
import androidx.compose.desktop.ui.tooling.preview.Preview
import androidx.compose.runtime.Composable
import io.rennetec.App

@Composable
fun MainView() = App()

@Composable
@Preview
fun AppPreview() { App() }
