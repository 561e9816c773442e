/*
 * Runs the account flow against a Ktor stub server on a free local port, which the session reaches
 * through a system property. The test replaces the browser hook with a thread that walks the
 * stub's HTML forms, using regexes to scrape each form's action and hidden fields. It checks a
 * cancelled sign-in, a real sign-in, XP reaching the cloud, and deletion ending the session. A
 * second test walks AccountDeletion's one-account-at-a-time state alone.
 */
package io.rennetec.auth

import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.rennetec.net.AuthSession
import io.rennetec.progression.CloudProgress
import io.rennetec.progression.PlayerProgress
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import stubs.accountStubs

class AccountSessionTest {
    private val http = HttpClient.newHttpClient()

    /**
     * Sends a GET when no form is given. Otherwise it sends a URL-encoded POST in which only the
     * values are encoded, not the keys.
     */
    private fun fetch(url: String, form: Map<String, String>? = null): String {
        val request = HttpRequest.newBuilder(URI(url))
        if (form != null) {
            val body = form.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}" }
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body))
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body()
    }

    /** The form's action, resolved against [base], and its hidden fields. */
    private fun form(base: String, html: String): Pair<String, Map<String, String>> {
        // This takes the first form on the page, and the !! throws if there is none. The
        // hidden-field pattern needs the attributes in the exact order type, name, value.
        val action = Regex("""<form[^>]*action="([^"]*)"""").find(html)!!.groupValues[1]
        val fields = Regex("""<input type="hidden" name="([^"]*)" value="([^"]*)">""").findAll(html)
            .associate { it.groupValues[1] to it.groupValues[2] }
        return URI(base).resolve(action).toString() to fields
    }

    /** What a person does in the browser: follow the app's page to the sign-in form and submit it. */
    private fun browse(page: String, choice: Map<String, String>) {
        // There are four hops. The app's page hands its hidden fields on as a query to the sign-in
        // page, the sign-in form is posted with the person's choice added, and the form that comes
        // back is posted to the app.
        val (signIn, passed) = form(page, fetch(page))
        val query = passed.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}" }
        val (submit, fields) = form(signIn, fetch("$signIn?$query"))
        val (back, result) = form(submit, fetch(submit, fields + choice))
        fetch(back, result)
    }

    /**
     * Polls up to 500 times, 20 ms apart, about ten seconds in all, and returns quietly if the
     * condition never holds. The assertion after each call is what fails.
     */
    private suspend fun eventually(condition: suspend () -> Boolean) {
        repeat(500) { if (condition()) return; delay(20) }
    }

    @Test
    fun signInSyncsMatchXpToTheCloudAndDeletionEndsTheSession() = runBlocking {
        // Tokens outlive the refresh margin by less than nothing, so every token use refreshes.
        val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") { routing { accountStubs(tokenSeconds = 30) } }.start()
        // Port 0 let the server choose a free port, and the actual port is read back from the
        // connector.
        System.setProperty("rennetec.account.server", "http://127.0.0.1:${server.engine.resolvedConnectors().first().port}")
        val person = mapOf("name" to "Tess", "email" to "tess@example.test")
        try {
            // The sign-in call waits while this thread drives the stub's cancel path. It must then
            // report false along with the cancellation message.
            DesktopFirebaseAuth.openBrowser = { page -> thread { browse(page, mapOf("cancel" to "1")) } }
            assertFalse(AccountSession.signIn(AccountProvider.Google))
            assertEquals("Sign in was cancelled.", AccountSession.lastError)

            DesktopFirebaseAuth.openBrowser = { page -> thread { browse(page, person) } }
            assertTrue(AccountSession.signIn(AccountProvider.Google))
            val account = AccountSession.account!!
            assertEquals("Tess", account.displayName)
            PlayerProgress.awardMatch(knockouts = 2, rank = 1, matchSeconds = 60f)
            val cloud = CloudProgress()
            // XP reaches the cloud in the background after the award, so the test polls until the
            // fetched value matches.
            eventually { cloud.fetchXp(account.uid, AuthSession.idToken()!!) == PlayerProgress.totalXp }
            assertEquals(PlayerProgress.totalXp, cloud.fetchXp(account.uid, AuthSession.idToken()!!))
            assertTrue(PlayerProgress.totalXp >= 85)

            // Deletion also completes in the background. Once the account is gone, there must be
            // no error and no token left.
            AccountSession.requestAccountDeletion()
            eventually { AccountSession.account == null }
            assertNull(AccountSession.account)
            assertNull(AccountSession.lastError)
            assertNull(AuthSession.idToken())
        } finally {
            // The cleanup runs even when an assertion fails, so later tests do not keep pointing
            // at a stopped server.
            System.clearProperty("rennetec.account.server")
            server.stop(0, 0)
        }
    }

    @Test
    fun deletionAcceptsOneAccountAtATimeAndRefusesItsTokensAfterwards() {
        // Begin "a" succeeds, and "b" is refused while "a" is pending. During that time "a"'s
        // tokens are refused, and "b" cannot finish. A failed finish for "a" lets its tokens back
        // in and allows a retry. After a successful finish, the tokens stay refused and a second
        // finish returns false.
        val deletion = AccountDeletion()
        assertTrue(deletion.begin("a"))
        assertFalse(deletion.begin("b"))
        assertFalse(deletion.acceptsToken("a"))
        assertFalse(deletion.finish("b", succeeded = true))
        assertTrue(deletion.finish("a", succeeded = false))
        assertTrue(deletion.acceptsToken("a"))
        assertTrue(deletion.begin("a"))
        assertTrue(deletion.finish("a", succeeded = true))
        assertFalse(deletion.finish("a", succeeded = true))
        assertFalse(deletion.acceptsToken("a"))
    }
}
