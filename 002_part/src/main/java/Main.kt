/*
 * Starts the desktop game. It applies the GL profile and an optional server override, then loads
 * one app icon for both the taskbar and the window. Next it opens a single 1456×849 Compose window
 * showing MainView. When two QA environment variables are both "1", the window also waits for
 * sign-in and then asks PremiumBoats to recheck an existing test entitlement.
 */
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window

import io.rennetec.auth.AccountSession
import io.rennetec.purchases.PremiumBoats
import io.rennetec.render.MacGlProfile
import io.rennetec.settings.PlayerPreferences

import java.awt.Taskbar

import javax.imageio.ImageIO

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

fun main() {
    // Runs before any window is created, so the GL profile applies to the first Compose surface.
    MacGlProfile.install()
    // -Drennetec.server=ws://127.0.0.1:8787/play points /play, /lan/* and /pad at another server.
    System.getProperty("rennetec.server")?.let { PlayerPreferences.defaultServerUrl = it }
    // Fails fast with an exception if the icon resource is absent; the same image feeds both the
    // taskbar and the window icon.
    val appIcon = requireNotNull(object {}.javaClass.getResourceAsStream("/boatbrawl-icon.png")).use(ImageIO::read)
    // The taskbar API is optional per platform, so both the API and the icon feature are checked
    // before setting it.
    if (Taskbar.isTaskbarSupported()) {
        val taskbar = Taskbar.getTaskbar()
        if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
            taskbar.iconImage = appIcon
        }
    }
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "Boat Brawl",
            icon = BitmapPainter(appIcon!!.toComposeImageBitmap()),
            state = rememberWindowState(width = 1456.dp, height = 849.dp)
        ) {
            MainView()
            // QA mode: once signed in, re-check an existing test-store entitlement
            if (System.getenv("BOATBRAWL_REVENUECAT_TEST_STORE") == "1" &&
                System.getenv("BOATBRAWL_QA_PREMIUM_PAYWALL") == "1"
            ) {
                // Keyed on Unit, so the sign-in wait runs once per window composition, not on each
                // recomposition.
                LaunchedEffect(Unit) {
                    // Waits at most 30 seconds (30_000 ms) for a non-null account uid; if none
                    // arrives, the timeout yields null and no entitlement check runs.
                    val signedIn = withTimeoutOrNull(30_000) {
                        // snapshotFlow re-runs the block when the snapshot state it reads changes,
                        // and first() takes the first non-null uid and then stops collecting.
                        snapshotFlow { AccountSession.account?.uid }.filterNotNull().first()
                    } != null
                    // On success only a console line is printed. A missing entitlement produces no
                    // output from this code.
                    if (signedIn) PremiumBoats.requestBoat(true) { println("[BoatBrawl purchases] Existing test entitlement is active") }
                }
            }
        }
    }
}
