/*
 * Draws the sign-in screen: a full-size backdrop, then a logo and a welcome card laid out side by
 * side or stacked, depending on the space left after safe-area insets and padding. The card reads
 * AccountSession state (signInProviders, signInBusy, lastError) while composing. It builds one
 * button per provider, and each launches AccountSession.signIn in a coroutine tied to the card's
 * composition. Guest entry calls enterAsGuest directly. Two size flags, compact and spacious, pass
 * from LoginScreen through WelcomeCard into each WelcomeButton, and they pick every padding, font
 * size and height, with compact taking priority.
 */
package io.rennetec.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.rennetec.auth.AccountProvider
import io.rennetec.auth.AccountSession
import io.rennetec.resources.Res
import io.rennetec.resources.sign_in_apple
import io.rennetec.resources.sign_in_google
import io.rennetec.resources.welcome_ocean
import io.rennetec.ui.components.LocalCompactMenu
import io.rennetec.ui.components.LocalMenuScale
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

// The welcome screen shared by every platform: an ocean backdrop and a welcome card offering the
// available sign-in providers plus guest play.

private val WelcomeInk = Color(0xFF0C2B4E)
private val WelcomeMuted = Color(0xFF476E94)

@Composable
fun LoginScreen() {
    Box(Modifier.fillMaxSize().background(Color(0xFF8EDEFA))) {
        // Ocean backdrop.
        Image(
            painter = painterResource(Res.drawable.welcome_ocean),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The padding modifiers come before the layout, so maxWidth and maxHeight inside measure
        // only the usable area, not the whole window.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                // Keep the content inside the device safe area.
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 20.dp, vertical = 12.dp),
        ) {
            // The flags are independent: a 600×700 dp area gives wide=true and compact=true, so
            // the card gets compact=true and spacious=true, and compact wins in every size choice
            // below.
            val wide = maxWidth >= 520.dp
            val compact = maxHeight < 720.dp || maxWidth < 400.dp
            // Held as a lambda so both layout branches place a card built with the same flags.
            val card: @Composable () -> Unit = { WelcomeCard(compact, spacious = wide) }
            if (wide) {
                // Wide windows: a two-pane layout with the logo beside the card, which keeps a
                // readable width.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Passes half the usable width as a plain dp number; an 800 dp area gives 400,
                    // which WelcomeLogo turns into scale 1.0.
                    WelcomeLogo(this@BoxWithConstraints.maxWidth.value / 2f)
                    Spacer(Modifier.width(40.dp))
                    // Weight gives the card pane whatever width is left after the logo and the 40
                    // dp spacer; the inner widthIn then caps the card at 520 dp inside that pane.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        Box(Modifier.widthIn(max = 520.dp)) { card() }
                    }
                }
            } else {
                Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Phones/portrait and small windows keep the logo scaled to the available width.
                    WelcomeLogo(this@BoxWithConstraints.maxWidth.value)
                    Spacer(Modifier.height(if (compact) 8.dp else 16.dp))
                    card()
                    // This trailing weighted spacer takes up the leftover height, so the logo and
                    // card sit at the top rather than being centred vertically.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Divides the width by 400 and clamps the result to 0.45..1 to give LocalMenuScale, and always
 * provides LocalCompactMenu = false, whatever the card's compact flag is.
 */
@Composable
private fun WelcomeLogo(width: Float) {
    // The shared menu logo, scaled to the given width.
    CompositionLocalProvider(
        LocalMenuScale provides (width / 400f).coerceIn(0.45f, 1f),
        LocalCompactMenu provides false,
    ) {
        IconMenuLogo()
    }
}

@Composable
private fun WelcomeCard(compact: Boolean, spacious: Boolean) {
    // One scope drives every sign-in provider.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Read once per composition; this single value disables every button, guest included, and
    // shows the progress row.
    val busy = AccountSession.signInBusy
    // Compact is checked first in each size choice, so spacious only matters when compact is
    // false.
    val pad = if (compact) 18.dp else if (spacious) 30.dp else 22.dp
    val gap = if (compact) 10.dp else 14.dp
    val shape = RoundedCornerShape(if (compact) 24.dp else 34.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brush.verticalGradient(listOf(Color(0xFFF8FCFF), Color(0xFFF0FAFF))))
            .border(1.dp, Color.White.copy(alpha = 0.9f), shape)
            .padding(pad),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("WELCOME, SKIPPER", color = WelcomeInk,
            fontSize = (if (compact) 23 else if (spacious) 32 else 25).sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Spacer(Modifier.height(if (compact) 6.dp else 10.dp))
        Text("Sign in to keep your account across devices, or play as a guest.", color = WelcomeMuted,
            fontSize = (if (compact) 13 else 15).sp, lineHeight = (if (compact) 18 else 21).sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(if (compact) 14.dp else 26.dp))

        // One button per available sign-in provider; guest is always offered.
        AccountSession.signInProviders.forEachIndexed { index, provider ->
            if (index > 0) Spacer(Modifier.height(gap))
            // The coroutine runs in rememberCoroutineScope, so it is cancelled if the card leaves
            // composition while sign-in is still running.
            WelcomeButton(provider, enabled = !busy, compact = compact, spacious = spacious) { scope.launch { AccountSession.signIn(provider) } }
        }

        // With an empty provider list the divider is skipped, and the card shows only the guest
        // button.
        if (AccountSession.signInProviders.isNotEmpty()) {
            // "or" divider between the sign-in buttons and Guest.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = if (compact) 8.dp else 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                Box(Modifier.weight(1f).height(1.dp).background(Color(0xFFA9C7DF)))
                Text("or", color = WelcomeMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Box(Modifier.weight(1f).height(1.dp).background(Color(0xFFA9C7DF)))
            }
        }

        // Runs synchronously on click, with no coroutine, unlike the provider buttons.
        WelcomeButton(provider = null, enabled = !busy, compact = compact, spacious = spacious) { AccountSession.enterAsGuest() }

        if (busy) {
            Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = WelcomeInk, strokeWidth = 2.dp)
                Text("Signing in…", color = WelcomeMuted, fontSize = 14.sp)
            }
        }
        // Shown under everything else whenever lastError is non-null, whether or not a sign-in is
        // in progress.
        AccountSession.lastError?.let {
            Text(it, color = Color(0xFF8B1538), fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp), textAlign = TextAlign.Center)
        }
    }
}

@Composable
private fun WelcomeButton(
    provider: AccountProvider?, // null = Play as Guest
    enabled: Boolean,
    compact: Boolean,
    spacious: Boolean,
    onClick: () -> Unit,
) {
    // Google matches neither flag, so it falls to the else branches below: a white face, a
    // light-blue lip and WelcomeInk text.
    val apple = provider == AccountProvider.Apple
    val guest = provider == null
    val ink = if (apple) Color.White else WelcomeInk
    // This when has no else branch, so it compiles only while Google, Apple and null cover every
    // AccountProvider value; a new provider needs its own label here.
    val label = when (provider) {
        AccountProvider.Google -> "Continue with Google"
        AccountProvider.Apple -> "Continue with Apple"
        null -> "Play as Guest"
    }
    val face = when {
        apple -> listOf(Color(0xFF1B405F), Color(0xFF14324D))
        guest -> listOf(Color(0xFFFFDF46), Color(0xFFFFD22E)) // warm play action
        else -> listOf(Color.White, Color(0xFFFCFDFF))
    }
    val lip = when {
        apple -> Color(0xFF0A243C)
        guest -> Color(0xFFDC9D09)
        else -> Color(0xFFACC6D8)
    }

    // Remembered so the same source survives recompositions. Indication is null on the clickable,
    // so the only press feedback is the face dropping by 3 dp.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val shape = RoundedCornerShape(if (compact) 15.dp else 20.dp)
    // The outer box is h + 4 dp tall, and the lip fills all of it while the face is h tall at the
    // top, leaving a 4 dp lip below. When compact, that is a 48 dp face in a 52 dp box; pressing
    // shifts the face down 3 dp, so 1 dp of lip stays visible.
    val h = if (compact) 48.dp else if (spacious) 66.dp else 56.dp
    Box(
        Modifier
            .fillMaxWidth()
            .height(h + 4.dp)
            .alpha(if (enabled) 1f else 0.65f)
            .clip(shape)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled,
                role = Role.Button, onClick = onClick),
    ) {
        // Offset face off a solid lip for a tappable, 3D feel.
        Box(Modifier.fillMaxSize().background(lip, shape))
        // Only Google gets a 1.5 dp outline, which separates its white face from the pale card;
        // all other buttons get a zero-width, transparent border.
        Row(
            Modifier
                .fillMaxWidth().height(h)
                .offset(y = if (pressed) 3.dp else 0.dp)
                .background(Brush.verticalGradient(face), shape)
                .border(if (provider == AccountProvider.Google) 1.5.dp else 0.dp, if (provider == AccountProvider.Google) Color(0xFF89A9C5) else Color.Transparent, shape)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val iconSize = if (compact) 24.dp else 30.dp
            if (provider != null) {
                Image(
                    painter = painterResource(if (apple) Res.drawable.sign_in_apple else Res.drawable.sign_in_google),
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                )
            } else {
                // Guest: a simple person silhouette, drawn as vectors.
                Canvas(Modifier.size(iconSize)) {
                    // The head is a circle of radius 0.23 × width centred at 26% of the height.
                    // The body is a rounded rectangle from 56% to 99% of the height, inset 6% on
                    // each side. At 30 dp this gives a head radius of 6.9 dp.
                    drawCircle(ink, radius = size.width * 0.23f, center = androidx.compose.ui.geometry.Offset(size.width * 0.5f, size.height * 0.26f))
                    drawRoundRect(ink,
                        topLeft = androidx.compose.ui.geometry.Offset(size.width * 0.06f, size.height * 0.56f),
                        size = androidx.compose.ui.geometry.Size(size.width * 0.88f, size.height * 0.43f),
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(size.width * 0.3f, size.width * 0.3f))
                }
            }
            // The text size is 15, 20 or 17 sp for compact, spacious or neither, and the label
            // uses the same ink colour as the guest silhouette.
            Text(label, color = ink, fontSize = (if (compact) 15 else if (spacious) 20 else 17).sp,
                fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        }
    }
}
