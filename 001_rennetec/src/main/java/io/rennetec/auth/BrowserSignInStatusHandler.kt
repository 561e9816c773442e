/*
 * Answers the page's status poll, which runs every two seconds. After the continuation resumes or
 * is cancelled, it answers 403 "expired", and the page then shows its closed message. The secret
 * comes from the query string, which parseForm decodes like a form body.
 */
package io.rennetec.auth

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import kotlinx.coroutines.CancellableContinuation

internal class BrowserSignInStatusHandler(
    private val continuation: CancellableContinuation<BrowserAuthResult>,
    private val secret: String,
) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        // A request with no query string parses as empty, so it has no secret and answers 403.
        val fields = DesktopFirebaseAuth.parseForm(exchange.requestURI.rawQuery.orEmpty())
        // It reports "active" only while the wait is still pending and the caller knows the
        // secret.
        val active = continuation.isActive && fields["secret"] == secret
        DesktopFirebaseAuth.respond(exchange, if (active) 200 else 403, if (active) "active" else "expired", "text/plain")
    }
}
