package io.rennetec.auth

import kotlinx.serialization.Serializable

/** The signed-in session as the session store keeps it; it holds tokens, so it must never be logged. */
@Serializable
internal data class DesktopSession(
    val uid: String,
    val displayName: String,
    val provider: String,
    val idToken: String,
    val refreshToken: String,
    val expiresAtEpochSeconds: Long,
)
