package io.rennetec.net

/**
 * Supplies the ID token for the current player.
 *
 * [platformAuthToken] is a per-target `expect`; an explicit [overrideToken] is used as a fallback
 * when the platform has no token, for tests and for tooling that can't reach a platform sign-in.
 */
object AuthSession {
    /** Explicit test/tooling override; used only when the platform yields no token. */
    @Volatile var overrideToken: String? = null

    /**
     * Suppresses the token entirely: no token is produced, whatever the platform or override say.
     */
    @Volatile var guestMode: Boolean = false

    /**
     * The current caller's ID token, or null when guest mode is on, or when there is neither a
     * platform token nor a non-blank override (an anonymous connection).
     */
    suspend fun idToken(): String? {
        // Checked before any platform call, so guest mode never asks the platform for a token.
        if (guestMode) return null
        // The platform token always wins. A blank override counts as no override, giving null.
        return platformAuthToken() ?: overrideToken?.takeIf { it.isNotBlank() }
    }
}
