package io.rennetec.social

/** A signed-in player. */
data class PlatformGamesPlayer(val id: String, val displayName: String)
