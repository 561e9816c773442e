package io.rennetec.auth

/** What the sign-in page posted back: tokens and account, or an error, or a confirmed deletion. */
internal data class BrowserAuthResult(
    val idToken: String,
    val refreshToken: String,
    val uid: String,
    val displayName: String,
    val error: String?,
    val deleted: Boolean,
)
