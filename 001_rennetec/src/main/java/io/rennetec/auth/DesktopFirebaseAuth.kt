/*
 * Keeps the single desktop session in memory; applySession fills it and signOut clears it, and
 * sessionStore saves it after each sign-in or refresh. Sign-in and deletion wait for a
 * BrowserAuthResult from awaitMacResult or awaitBrowserResult. The browser flow runs a loopback
 * HttpServer whose three handlers share one random secret with the page it serves. currentIdToken
 * holds a mutex so that only one refresh runs at a time, and refreshIdToken ends the session when
 * the token endpoint answers with a 4xx status.
 */
package io.rennetec.auth

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import io.rennetec.progression.CloudProgress
import java.awt.Desktop
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Desktop sign-in with the project's Firebase accounts. Off macOS the player signs in in the
 * browser: the app serves a page on its own loopback address, that page sends the browser to the
 * hosted sign-in page, and the result is posted back to the app. On macOS the native library signs
 * in. The session (tokens and account) is kept in [sessionStore] and its ID token refreshed when it
 * expires.
 *
 * The system property `rennetec.account.server` (e.g. `http://127.0.0.1:8787`) points the sign-in
 * page, the token refresh and the account deletion at a service on that address.
 */
object DesktopFirebaseAuth {
    /** No key is kept in the source; a release build puts the project's web API key here. */
    private const val WEB_API_KEY = "REPLACE_WITH_WEB_API_KEY"

    /** Tokens are treated as expired this long before they really expire. */
    private const val EARLY_SECONDS = 60L

    private val accountServer: String? get() = System.getProperty("rennetec.account.server")?.trimEnd('/')
    private val signInPage get() = accountServer?.let { "$it/auth/signin" } ?: "https://${CloudProgress.FIREBASE_PROJECT_ID}.firebaseapp.com/desktop-sign-in"
    /**
     * The key query parameter is added whether or not an account server is set.
     */
    private val tokenUrl get() = (accountServer?.let { "$it/auth/token" } ?: "https://securetoken.googleapis.com/v1/token") + "?key=$WEB_API_KEY"
    private val deleteUrl get() = (accountServer?.let { "$it/auth/accounts:delete" } ?: "https://identitytoolkit.googleapis.com/v1/accounts:delete") + "?key=$WEB_API_KEY"

    /**
     * ignoreUnknownKeys lets token replies and saved sessions carry fields the code does not read.
     */
    internal val json = Json { ignoreUnknownKeys = true }
    /**
     * The delegate creates the store on first use and keeps it for the rest of the process.
     */
    internal val sessionStore: DesktopSessionStore by lazy(DesktopSessionStoreFactory)
    /**
     * currentIdToken holds this lock around the whole check-and-refresh, so concurrent callers
     * wait and then see the refreshed token instead of refreshing again.
     */
    private val mutex = Mutex()
    private val client by lazy { HttpClient() }

    /**
     * These two are volatile because they are written inside IO-dispatcher blocks and read from
     * other coroutines.
     */
    @Volatile internal var idToken: String? = null
    @Volatile internal var expiresAtEpochSeconds = 0L
    @Volatile private var refreshToken: String? = null
    /**
     * These three fields are not volatile; only applySession and signOut write them.
     */
    private var uid = ""
    private var displayName = ""
    private var provider = ""

    /** Where the sign-in page posts its result; set for each browser sign-in. */
    @Volatile private var callbackUrl = ""

    /** Shows the sign-in URL to the player: printed always, opened in the browser where there is one. */
    internal var openBrowser: (String) -> Unit = { url ->
        System.err.println("[auth] Continue in your browser: $url")
        runCatching {
            // If AWT cannot browse, xdg-open is tried off macOS; runCatching swallows any failure,
            // because the URL has already been printed.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(url))
            } else if (!isMac) {
                ProcessBuilder("xdg-open", url).start()
            }
        }
    }

    internal fun applySession(session: DesktopSession) {
        uid = session.uid
        displayName = session.displayName
        provider = session.provider
        idToken = session.idToken
        refreshToken = session.refreshToken
        expiresAtEpochSeconds = session.expiresAtEpochSeconds
    }

    suspend fun currentIdToken(): String? = mutex.withLock {
        withContext(Dispatchers.IO, FreshIdTokenLookup())
    }

    /**
     * Returns null when nothing is saved, when the saved text cannot be read or decoded, or when
     * an expired token cannot be refreshed.
     */
    suspend fun restore(): RestoredDesktopAccount? = withContext(Dispatchers.IO, SavedSessionRestore())

    suspend fun signIn(provider: AccountProvider): RestoredDesktopAccount {
        val result = withContext(Dispatchers.IO, SignInResultWait(provider))
        // An error posted by the page is thrown with its own text; a result that lacks the ID
        // token or the uid fails with "Sign in failed".
        result.error?.let { error(it) }
        if (result.idToken.isBlank() || result.uid.isBlank()) error("Sign in failed")
        // Stores the entry's name, not its label, so deleteAccount can map it back to an
        // AccountProvider; the expiry comes from the token's own exp claim.
        val session = DesktopSession(result.uid, result.displayName, provider.name, result.idToken, result.refreshToken, expiryOf(result.idToken))
        applySession(session)
        // A failed save is only logged, so the sign-in still counts for this run.
        save(session)
        return RestoredDesktopAccount(session.uid, session.displayName, session.provider, session.idToken)
    }

    suspend fun signOut() {
        idToken = null
        refreshToken = null
        expiresAtEpochSeconds = 0L
        uid = ""
        displayName = ""
        provider = ""
        // The in-memory session is cleared first, so it is gone even if clearing the store throws.
        withContext(Dispatchers.IO) { sessionStore.clear() }
    }

    /** Deletes the account after the player signs in with it once more; throws when that fails. */
    suspend fun deleteAccount(uid: String) {
        // An empty or unknown stored provider name falls back to Google.
        val signedInWith = AccountProvider.entries.firstOrNull { it.name == provider } ?: AccountProvider.Google
        val result = withContext(Dispatchers.IO, AccountDeletionConfirmationWait(signedInWith, uid))
        result.error?.let { error(it) }
        // A result with no error and no deleted flag, such as a plain sign-in reply, ends here
        // with an exception.
        check(result.deleted) { "Account deletion was not confirmed" }
        // The session is cleared only after the deletion is confirmed.
        signOut()
    }

    /** A new ID token through the refresh token; a refused refresh token ends the session. */
    internal suspend fun refreshIdToken(): String? {
        // If the refresh token is missing or blank, null is returned without sending a request.
        val token = refreshToken?.takeIf { it.isNotBlank() } ?: return null
        val response = runCatching {
            client.submitForm(tokenUrl, parameters {
                append("grant_type", "refresh_token")
                append("refresh_token", token)
            })
        }.getOrElse {
            System.err.println("[auth] Token refresh failed: ${it.message}")
            return null
        }
        // Any 4xx answer is treated as a refused refresh token, so the session is cleared in
        // memory and in the store, and AccountSession is told about the sign-out.
        if (response.status.value in 400..499) {
            signOut()
            AccountSession.completeNativeSignOut()
            return null
        }
        // Other failures, such as a 5xx status, keep the session, so a later call can try again.
        if (!response.status.isSuccess()) return null
        val body = json.parseToJsonElement(response.bodyAsText()).jsonObject
        val fresh = body["id_token"]?.jsonPrimitive?.contentOrNull ?: return null
        // If expires_in is absent or not a number, 3600 is used; for example, "3600" at epoch
        // second 1 000 000 gives a stored expiry of 1 003 540 after the margin is subtracted.
        val lifetime = body["expires_in"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 3600L
        // The old refresh token is kept when the reply does not include a new one.
        val session = DesktopSession(
            uid, displayName, provider, fresh,
            body["refresh_token"]?.jsonPrimitive?.contentOrNull ?: token,
            Instant.now().epochSecond + lifetime - EARLY_SECONDS,
        )
        applySession(session)
        save(session)
        return fresh
    }

    internal suspend fun awaitBrowserResult(provider: AccountProvider, deleteUid: String? = null): BrowserAuthResult =
        suspendCancellableCoroutine { continuation ->
            val secret = UUID.randomUUID().toString()
            // Port 0 lets the system pick a free port, which server.address.port reads back below;
            // the server listens on the loopback address only.
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/", BrowserSignInPageHandler(provider, secret, deleteUid))
            server.createContext("/complete", BrowserSignInCompletionHandler(secret, continuation, server))
            server.createContext("/status", BrowserSignInStatusHandler(continuation, secret))
            continuation.invokeOnCancellation(BrowserSignInServerStop(server))
            val page = "http://127.0.0.1:${server.address.port}/"
            // Must be set before the browser loads the page, because loginPage copies it into the
            // form's return field; since it is a single field, a newer sign-in replaces it.
            callbackUrl = page + "complete"
            // The coroutine stays suspended after this block returns, until the completion handler
            // resumes it or the caller cancels it.
            server.start()
            openBrowser(page)
        }

    internal suspend fun awaitMacResult(provider: AccountProvider, deleteUid: String? = null): BrowserAuthResult {
        val reply = MacNativeAuth.authenticate(provider)
        // Any field that is missing or not a string becomes an empty string.
        fun field(name: String) = reply[name]?.jsonPrimitive?.contentOrNull.orEmpty()
        val result = BrowserAuthResult(field("idToken"), field("refreshToken"), field("uid"), field("displayName"), null, false)
        if (deleteUid == null) return result
        // Deleting requires signing in as the same uid; any other account fails with a message for
        // the player.
        check(result.uid == deleteUid) { "Sign in with the account you want to delete." }
        // The fresh ID token authorizes the delete, sent as the JSON body {"idToken": ...}.
        val response = client.post(deleteUrl) {
            setBody(TextContent(buildJsonObject { put("idToken", result.idToken) }.toString(), ContentType.Application.Json))
        }
        check(response.status.isSuccess()) { "Could not delete account. Please try again." }
        return result.copy(deleted = true)
    }

    /**
     * The page the browser opens first. Its button takes the player to the hosted sign-in page
     * in a new tab, with where to post the result; meanwhile the page asks the app whether the
     * request is still open.
     */
    internal fun loginPage(provider: AccountProvider, secret: String, deleteUid: String?): String {
        val title = if (deleteUid == null) "Sign in" else "Confirm account deletion"
        // listOfNotNull drops the deleteUid pair when no deletion is requested; every value is
        // HTML-escaped before it goes into an attribute.
        val fields = listOfNotNull("provider" to provider.name, "secret" to secret, "return" to callbackUrl, deleteUid?.let { "deleteUid" to it })
            .joinToString("") { (name, value) -> """<input type="hidden" name="$name" value="${escape(value)}">""" }
        // target="_blank" keeps this page open, so its script keeps polling /status every 2 000 ms
        // while the hosted page runs in another tab; a fetch that fails also marks the request
        // closed.
        return """<!doctype html><html><head><meta charset="utf-8"><title>$title</title></head>
<body style="font-family:sans-serif;text-align:center;padding:48px">
<h2>$title</h2>
<form method="get" action="${escape(signInPage)}" target="_blank">$fields<button type="submit">${provider.buttonLabel}</button></form>
<p id="state">Waiting for the sign-in to finish.</p>
<script>
function done() { document.getElementById("state").textContent = "This request is closed. Return to the game."; }
setInterval(function () { fetch("/status?secret=${escape(secret)}").then(function (r) { if (r.status !== 200) done(); }, done); }, 2000);
</script>
</body></html>"""
    }

    /**
     * Splits on & and URL-decodes each pair, so "+" becomes a space; a pair without = maps its
     * name to "", and a repeated name keeps its last value. For example,
     * "secret=a%20b&deleted=true" gives secret "a b" and deleted "true".
     */
    internal fun parseForm(text: String): Map<String, String> =
        text.split('&').filter { it.isNotEmpty() }.associate { pair ->
            val name = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }

    internal fun respond(exchange: HttpExchange, status: Int, body: String, contentType: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", contentType)
        // The length is the UTF-8 byte count, not the character count, so non-ASCII text is framed
        // correctly; closing the body stream through use ends the exchange.
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun escape(text: String) =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** The `exp` claim of the JWT, or an hour from now when it cannot be read. */
    private fun expiryOf(idToken: String): Long = runCatching {
        // The payload is the second dot-separated part of the JWT, base64url-encoded JSON; failing
        // to split it, decode it or find exp leads to the fallback.
        val payload = String(Base64.getUrlDecoder().decode(idToken.split('.')[1]), Charsets.UTF_8)
        json.parseToJsonElement(payload).jsonObject.getValue("exp").jsonPrimitive.long
    }.getOrElse { Instant.now().epochSecond + 3600L } - EARLY_SECONDS

    private fun save(session: DesktopSession) {
        // The session is stored as one JSON string, the same form that SavedSessionRestore
        // decodes.
        runCatching { sessionStore.save(json.encodeToString(DesktopSession.serializer(), session)) }
            .onFailure { System.err.println("[auth] Could not save the desktop session: ${it.message}") }
    }
}
