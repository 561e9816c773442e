package io.rennetec.ui.screens

import io.rennetec.game.GameSnapshot

/**
 * The latest game snapshot plus accumulated UI time.
 */
class GameFrameCache(
    var latest: GameSnapshot,
    var uiElapsed: Float = 0f,
)
