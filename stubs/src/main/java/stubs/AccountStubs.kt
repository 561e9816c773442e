/*
 * Stand-in for two outside services the game uses and this project doesn't have: the sign-in
 * service (accounts, ID and refresh tokens, account deletion) and the cloud document store that
 * keeps each signed-in player's XP. Everything lives in memory for as long as the service runs.
 *
 * Sign-in: the app's own loopback page sends the browser to GET /auth/signin, a form for a test
 * account (any email; a new email makes a new account). Submitting it posts the result back to the
 * app's page: tokens and account, an error when cancelled, or a confirmed deletion when the app
 * asked to delete that account. POST /auth/token refreshes an ID token, POST /auth/accounts:delete
 * deletes the account of an ID token. ID tokens expire after tokenSeconds.
 *
 * Store: GET and DELETE /v1/projects/{p}/databases/{d}/documents/players/{uid} and POST
 * .../documents:commit with `maximum` and `setToServerValue` transforms, each only for the
 * player's own, unexpired ID token.
 */
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.path
import io.ktor.server.request.receiveParameters
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

private class StubAccount(val uid: String, val name: String)

private class IssuedToken(val uid: String, val expiresAt: Long)

private class PlayerDocument(val xp: Long, val updatedAt: String)

fun Route.accountStubs(tokenSeconds: Long = 3600L) {
    val accounts = ConcurrentHashMap<String, StubAccount>()
    val idTokens = ConcurrentHashMap<String, IssuedToken>()
    val refreshTokens = ConcurrentHashMap<String, String>()
    val players = ConcurrentHashMap<String, PlayerDocument>()

    fun now() = Instant.now().epochSecond
    fun encode(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())

    fun issueIdToken(uid: String): String {
        val expiresAt = now() + tokenSeconds
        val claims = buildJsonObject { put("sub", uid); put("user_id", uid); put("iat", now()); put("exp", expiresAt) }
        // The header says alg none and the third part is a random UUID, so unlike the real
        // service's signed ID tokens this one cannot be verified. The stub accepts it only by
        // looking it up in idTokens.
        val token = encode("""{"alg":"none","typ":"JWT"}""") + "." + encode(claims.toString()) + "." + encode(UUID.randomUUID().toString())
        idTokens[token] = IssuedToken(uid, expiresAt)
        return token
    }

    fun tokenOwner(token: String?): String? =
        idTokens[token.orEmpty()]?.takeIf { it.expiresAt > now() && accounts.values.any { a -> a.uid == it.uid } }?.uid

    fun bearerOwner(call: ApplicationCall) = tokenOwner(call.request.headers["Authorization"]?.removePrefix("Bearer "))

    fun deleteAccount(uid: String) {
        accounts.values.removeIf { it.uid == uid }
        idTokens.values.removeIf { it.uid == uid }
        refreshTokens.values.removeIf { it == uid }
    }

    fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    fun hidden(fields: Map<String, String>) =
        fields.entries.joinToString("") { """<input type="hidden" name="${escape(it.key)}" value="${escape(it.value)}">""" }
    fun page(body: String) = """<!doctype html><html><head><meta charset="utf-8"><title>Sign in</title></head>
<body style="font-family:sans-serif;text-align:center;padding:48px">$body</body></html>"""

    get("/auth/signin") {
        val passed = call.request.queryParameters.let { q ->
            listOf("provider", "secret", "return", "deleteUid").mapNotNull { name -> q[name]?.let { name to it } }.toMap()
        }
        val heading = if (passed.containsKey("deleteUid")) "Sign in again to delete your account" else "Sign in"
        call.respondText(page("""<h2>$heading</h2><p>Test accounts of the stand-in sign-in service (${escape(passed["provider"].orEmpty())}).</p>
<form method="post" action="signin">${hidden(passed)}
<p><label>Name <input name="name"></label></p><p><label>Email <input name="email"></label></p>
<button type="submit">Sign in</button> <button type="submit" name="cancel" value="1">Cancel</button></form>"""), ContentType.Text.Html)
    }

    post("/auth/signin") {
        val form = call.receiveParameters()
        val target = form["return"].orEmpty()
        val email = form["email"].orEmpty().trim().lowercase()
        val deleteUid = form["deleteUid"]
        val result = linkedMapOf("secret" to form["secret"].orEmpty())
        when {
            form["cancel"] != null -> result["error"] = "Sign in was cancelled."
            email.isEmpty() -> result["error"] = "Enter an email address to sign in."
            deleteUid != null -> {
                if (accounts[email]?.uid != deleteUid) {
                    result["error"] = "Sign in with the account you want to delete."
                } else {
                    deleteAccount(deleteUid)
                    result["uid"] = deleteUid
                    result["deleted"] = "true"
                }
            }
            else -> {
                val name = form["name"].orEmpty().trim().ifEmpty { email.substringBefore('@') }
                val account = accounts.getOrPut(email) { StubAccount(UUID.randomUUID().toString().replace("-", ""), name) }
                val refresh = UUID.randomUUID().toString()
                refreshTokens[refresh] = account.uid
                result += mapOf("idToken" to issueIdToken(account.uid), "refreshToken" to refresh, "uid" to account.uid, "displayName" to account.name)
            }
        }
        call.respondText(page("""<form method="post" action="${escape(target)}">${hidden(result)}
<button type="submit">Return to the game</button></form><script>document.forms[0].submit()</script>"""), ContentType.Text.Html)
    }

    post("/auth/token") {
        val form = call.receiveParameters()
        val uid = refreshTokens[form["refresh_token"].orEmpty()]?.takeIf { form["grant_type"] == "refresh_token" }
        if (uid == null) {
            call.respondText("""{"error":{"code":400,"message":"INVALID_REFRESH_TOKEN"}}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
            return@post
        }
        val reply = buildJsonObject {
            put("id_token", issueIdToken(uid))
            put("refresh_token", form["refresh_token"])
            put("expires_in", tokenSeconds.toString())
            put("token_type", "Bearer")
            put("user_id", uid)
        }
        call.respondText(reply.toString(), ContentType.Application.Json)
    }

    post("/auth/accounts:delete") {
        val token = runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject["idToken"]?.jsonPrimitive?.contentOrNull }.getOrNull()
        val uid = tokenOwner(token)
        if (uid == null) {
            call.respondText("""{"error":{"code":400,"message":"INVALID_ID_TOKEN"}}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
            return@post
        }
        deleteAccount(uid)
        call.respondText("{}", ContentType.Application.Json)
    }

    val documents = "/v1/projects/{project}/databases/{database}/documents"

    get("$documents/players/{uid}") {
        val uid = call.parameters["uid"].orEmpty()
        if (bearerOwner(call) != uid) return@get call.respondText("{}", ContentType.Application.Json, HttpStatusCode.Forbidden)
        val document = players[uid]
            ?: return@get call.respondText("""{"error":{"code":404,"status":"NOT_FOUND"}}""", ContentType.Application.Json, HttpStatusCode.NotFound)
        // The reply carries only name and fields, while a real document reply also has createTime
        // and updateTime.
        val reply = buildJsonObject {
            put("name", call.request.path().removePrefix("/v1/"))
            putJsonObject("fields") {
                putJsonObject("xp") { put("integerValue", document.xp.toString()) }
                putJsonObject("updatedAt") { put("timestampValue", document.updatedAt) }
            }
        }
        call.respondText(reply.toString(), ContentType.Application.Json)
    }

    delete("$documents/players/{uid}") {
        val uid = call.parameters["uid"].orEmpty()
        if (bearerOwner(call) != uid) return@delete call.respondText("{}", ContentType.Application.Json, HttpStatusCode.Forbidden)
        players.remove(uid)
        call.respondText("{}", ContentType.Application.Json)
    }

    post("$documents:commit") {
        val owner = bearerOwner(call)
        val writes = runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject.getValue("writes").jsonArray }.getOrNull()
            ?: return@post call.respondText("{}", ContentType.Application.Json, HttpStatusCode.BadRequest)
        val time = Instant.now().toString()
        // Every write must touch the caller's own document before any is applied.
        val transforms = writes.map { it.jsonObject.getValue("transform").jsonObject }
        if (owner == null || transforms.any { it["document"]?.jsonPrimitive?.content?.substringAfterLast("/players/") != owner }) {
            return@post call.respondText("{}", ContentType.Application.Json, HttpStatusCode.Forbidden)
        }
        transforms.forEach { transform ->
            transform.getValue("fieldTransforms").jsonArray.map { it.jsonObject }.forEach { field ->
                val maximum = field["maximum"]?.jsonObject?.get("integerValue")?.jsonPrimitive?.content?.toLongOrNull()
                // Only a maximum transform on xp and a REQUEST_TIME server value are applied, and
                // the latter always lands in updatedAt whatever its fieldPath. The real store
                // applies any field and transform kind.
                if (field["fieldPath"]?.jsonPrimitive?.content == "xp" && maximum != null) {
                    players.compute(owner) { _, old -> PlayerDocument(maxOf(old?.xp ?: 0L, maximum), old?.updatedAt ?: time) }
                }
                if (field["setToServerValue"]?.jsonPrimitive?.content == "REQUEST_TIME") {
                    players.compute(owner) { _, old -> PlayerDocument(old?.xp ?: 0L, time) }
                }
            }
        }
        // One writeResult is returned however many writes came in, while the real commit returns
        // one per write.
        call.respondText("""{"writeResults":[{"updateTime":"$time"}],"commitTime":"$time"}""", ContentType.Application.Json)
    }
}
