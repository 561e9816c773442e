/*
 * Immutable value record for an account and its provider, without any token.
 */
package io.rennetec.auth

data class SignedInAccount(
    val uid: String,
    val displayName: String,
    val provider: String
)
