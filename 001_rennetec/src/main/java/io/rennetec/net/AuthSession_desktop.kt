package io.rennetec.net

import io.rennetec.auth.DesktopFirebaseAuth

/**
 * The desktop platform token.
 *
 * 1. A live session wins: [DesktopFirebaseAuth.currentIdToken] supplies the signed-in user's token.
 * 2. Otherwise falls back to a pre-minted token in `$BOAT_BRAWL_AUTH_TOKEN` (or
 *    `$FIREBASE_ID_TOKEN`), ignoring blank values.
 * 3. Neither: null.
 */
suspend fun platformAuthToken(): String? {
    // A live desktop session is preferred over the environment variables.
    DesktopFirebaseAuth.currentIdToken()?.let { return it }
    // A blank value counts as unset and falls through to FIREBASE_ID_TOKEN.
    return System.getenv("BOAT_BRAWL_AUTH_TOKEN")?.takeIf { it.isNotBlank() }
        ?: System.getenv("FIREBASE_ID_TOKEN")?.takeIf { it.isNotBlank() }
}
