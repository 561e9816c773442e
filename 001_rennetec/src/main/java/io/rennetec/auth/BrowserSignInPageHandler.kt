/*
 * Serves the first page of the browser flow. loginPage puts the secret and the optional uid to
 * delete into hidden form fields. The path check is needed because the "/" context receives every
 * path that is not claimed by a longer context.
 */
package io.rennetec.auth

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

internal class BrowserSignInPageHandler(
    private val provider: AccountProvider,
    private val secret: String,
    private val deleteUid: String?,
) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        // Only the root path serves the sign-in page; any other path, such as a favicon request,
        // gets a 404.
        if (exchange.requestURI.path != "/") return DesktopFirebaseAuth.respond(exchange, 404, "Not found", "text/plain; charset=utf-8")
        DesktopFirebaseAuth.respond(exchange, 200, DesktopFirebaseAuth.loginPage(provider, secret, deleteUid), "text/html; charset=utf-8")
    }
}
