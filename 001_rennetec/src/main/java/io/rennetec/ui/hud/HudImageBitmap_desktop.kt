package io.rennetec.ui.hud

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.decodeToImageBitmap

// The combat HUD is a software-rasterised bitmap, so the desktop target
// crosses from the pure-ARGB frame to a Compose ImageBitmap by encoding it
// as a PNG and decoding that.
internal fun HudBitmap.toComposeImage(): ImageBitmap =
    Png.encode(width, height, argb).decodeToImageBitmap()
