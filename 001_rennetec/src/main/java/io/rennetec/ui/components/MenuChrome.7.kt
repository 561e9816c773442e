package io.rennetec.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color

private val MenuYellow = Color(0xFFFFD541)
private val MenuNavyLip = Color(0xFF086394)

@Composable
private fun WordmarkBolt() {
    // Offset doesn't add to this size, so the lip overhangs the bottom edge by mdp(3).
    Box(Modifier.size(mdp(52), mdp(18))) {
        // Navy lip shifted down under the yellow bar to give it a raised edge
        Box(
            Modifier.fillMaxSize().offset(y = mdp(3)).clip(RoundedCornerShape(mdp(5))).background(MenuNavyLip)
        )
        // Drawn after the lip so it paints over it, leaving only the lip's offset strip visible;
        // swapping the order hides the yellow bar.
        Box(
            Modifier.fillMaxSize().clip(RoundedCornerShape(mdp(5))).background(MenuYellow)
        )
    }
}
