/*
 * Immutable value record for an account together with its ID token.
 */
package io.rennetec.auth

data class RestoredDesktopAccount(
    val uid: String,
    val displayName: String,
    val provider: String,
    val idToken: String
)
