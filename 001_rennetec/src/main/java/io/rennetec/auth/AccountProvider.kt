/*
 * buttonLabel is the text of the sign-in page's button; the entry's name is what a session stores
 * as its provider.
 */
package io.rennetec.auth

/** An identity provider the player can sign in with. */
enum class AccountProvider(val buttonLabel: String) {
    Google("Continue with Google"),
    Apple("Continue with Apple"),
}
