/*
 * Registered through invokeOnCancellation in awaitBrowserResult, so it runs when the wait is
 * cancelled, for example by the deletion timeout.
 */
package io.rennetec.auth

import com.sun.net.httpserver.HttpServer

/**
 * Stops the server immediately when the wait completes or is cancelled.
 */
internal class BrowserSignInServerStop(private val server: HttpServer) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) { server.stop(0) }
}
