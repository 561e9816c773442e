/*
 * Handles the /complete post from the hosted sign-in page. It checks the per-request secret, turns
 * the form fields into a BrowserAuthResult, answers the browser, resumes the coroutine waiting in
 * awaitBrowserResult, and then stops the loopback server. A post that fails the check leaves the
 * server running and the wait pending, so a valid post can still arrive.
 */
package io.rennetec.auth

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class BrowserSignInCompletionHandler(
    private val secret: String,
    private val continuation: CancellableContinuation<BrowserAuthResult>,
    private val server: HttpServer,
) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        // readText reads the whole body; parseForm splits it on & and URL-decodes each name and
        // value.
        val fields = DesktopFirebaseAuth.parseForm(exchange.requestBody.bufferedReader().readText())
        // The body is read before the method check, and a missing or mismatched secret is rejected
        // with 403 without completing the sign-in.
        if (exchange.requestMethod != "POST" || fields["secret"] != secret) {
            return DesktopFirebaseAuth.respond(exchange, 403, "Invalid sign-in response", "text/plain; charset=utf-8")
        }
        // Absent token fields become empty strings, while error stays null when absent; deleted is
        // true only for the exact text "true".
        val result = BrowserAuthResult(
            idToken = fields["idToken"].orEmpty(),
            refreshToken = fields["refreshToken"].orEmpty(),
            uid = fields["uid"].orEmpty(),
            displayName = fields["displayName"].orEmpty(),
            error = fields["error"],
            deleted = fields["deleted"] == "true",
        )
        // The browser gets its reply before the coroutine resumes and the server stops, so the
        // page is not cut off.
        DesktopFirebaseAuth.respond(exchange, 200, "Request received. Return to Boat Brawl to see the result.", "text/plain; charset=utf-8")
        // The isActive check avoids resuming a continuation that was already cancelled or
        // completed.
        if (continuation.isActive) continuation.resume(result)
        // A zero delay stops the server at once, so the page's next /status poll fails and the
        // page shows the request as closed.
        server.stop(0)
    }
}
