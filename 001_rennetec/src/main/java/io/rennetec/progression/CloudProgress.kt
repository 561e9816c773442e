/*
 * Reads, raises and deletes a player's progress document over Firestore's REST API through Ktor,
 * with every request carrying the caller's ID token as a bearer token. All three calls build their
 * URLs from the documents base. Errors and timeouts are caught by runCatching and returned as null
 * or false instead of being thrown.
 */
package io.rennetec.progression

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.prepareDelete
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Firestore REST client for `players/{uid}`. The system property `rennetec.account.server` points it
 * at a service on that address instead of Firestore.
 */
class CloudProgress(
    private val projectId: String = FIREBASE_PROJECT_ID,
    private val client: HttpClient = HttpClient {
        /**
         * A request that exceeds either limit throws, and the surrounding runCatching turns that
         * into null or false.
         */
        install(HttpTimeout) {
            connectTimeoutMillis = 8_000
            requestTimeoutMillis = 12_000
        }
    },
) {
    companion object {
        const val FIREBASE_PROJECT_ID = "boatbrawl"

        /**
         * Yields 0 when the document has no fields or no parsable xp integerValue, and null only
         * when the text is not a JSON object; for example {"fields":{"xp":{"integerValue":"42"}}}
         * gives 42.
         */
        internal fun parseXp(json: String): Long? = runCatching {
            val root = Json.parseToJsonElement(json).jsonObject
            val fields = root["fields"]?.jsonObject ?: return@runCatching 0L
            val xp = fields["xp"]?.jsonObject?.get("integerValue")?.jsonPrimitive?.content?.toLongOrNull()
            xp ?: 0L
        }.getOrNull()
    }

    private val documents: String
        get() = "${System.getProperty("rennetec.account.server")?.trimEnd('/') ?: "https://firestore.googleapis.com"}/v1/projects/$projectId/databases/(default)/documents"

    // The commit transform needs the resource name without a host, unlike the request URLs.
    private fun documentName(uid: String): String =
        "projects/$projectId/databases/(default)/documents/players/$uid"

    /** Returns stored `xp`, `0` if the player doc is missing, and `null` on any other failure. */
    suspend fun fetchXp(uid: String, idToken: String): Long? = runCatching {
        val resp = client.prepareGet("$documents/players/$uid") {
            bearerAuth(idToken)
        }.execute()
        when {
            // A missing document counts as no progress yet.
            resp.status == HttpStatusCode.NotFound -> 0L
            !resp.status.isSuccess() -> null
            else -> {
                val body = resp.bodyAsText()
                parseXp(body)
            }
        }
    }.getOrNull()

    /**
     * Monotonic max-write of cloud `xp` and touch `updatedAt`. Does not overwrite other fields.
     */
    suspend fun raiseXp(uid: String, idToken: String, xp: Long): Boolean = runCatching {
        // The maximum transform keeps the larger value, so stored 500 and sent 300 stays 500;
        // int64 values are sent as JSON strings.
        val writes = """{"writes":[{"transform":{"document":"${documentName(uid)}","fieldTransforms":[""" +
            """{"fieldPath":"xp","maximum":{"integerValue":"$xp"}},""" +
            """{"fieldPath":"updatedAt","setToServerValue":"REQUEST_TIME"}""" +
            "]}}]}"
        val resp = client.preparePost("$documents:commit") {
            bearerAuth(idToken)
            setBody(TextContent(writes, ContentType.Application.Json))
        }.execute()
        resp.status.isSuccess()
    }.getOrDefault(false)

    /** Best-effort delete of the caller's player doc. 404 is still success. */
    suspend fun delete(uid: String, idToken: String): Boolean = runCatching {
        val resp = client.prepareDelete("$documents/players/$uid") {
            bearerAuth(idToken)
        }.execute()
        // An absent document already counts as deleted.
        resp.status.isSuccess() || resp.status == HttpStatusCode.NotFound
    }.getOrDefault(false)
}
